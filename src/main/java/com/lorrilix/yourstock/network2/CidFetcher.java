/*
 * Downloads one URL on its own thread, retrying with longer timeouts, then parses the body as a
 * single quote (type 1) or as a list of search result ids, and posts the outcome to the caller's
 * Handler. Parsed values go into one Bundle. Quote keys are the row index joined by "_" to a field
 * code from Constants.QUOTE_FIELDS, and search ids use the bare index. The Message's what is a
 * status code: 101 when the download fails, 102 or 103 from the quote parse, and 100 or 101 from
 * the search parse. Start it with start() so the network work runs off the caller's thread.
 */
package com.lorrilix.yourstock.network2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lorrilix.yourstock.settings.Constants;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class CidFetcher extends Thread {

    private final String tag = "CidConnection";
    private Handler handler;
    private String url;
    /**
     * A value of 1 selects quote parsing; every other value selects search-result parsing.
     */
    private int type;
    /**
     * Sent back to the receiver under the "ending" key; quote requests force it to true.
     */
    private boolean ending;

    public CidFetcher(Handler parentHandler, String url, int type, boolean ending) {

        this.handler = parentHandler;
        this.url = url;
        this.ending = ending;
        this.type = type;
    }

    /**
     * Reads the first element of a JSON array and stores its e, t, l, c and cp strings as row 0,
     * with an empty date-time. Returns 102 with StockSize 1 on success, or 103 with StockSize 0 if
     * parsing fails.
     */
    private int parseQuote(String response, Bundle b) {

        // Removes every "//" so that a body prefixed with comment slashes still parses as a JSON
        // array.
        response = response.replace("//", "");

        String symbol, exchange, lastPrice, change, changePercent;
        int resultCode = 102;
        int count = 1;

        try {
            JSONArray quotes = new JSONArray(response);
            JSONObject quote = (JSONObject) quotes.get(0);
            // All five reads run before any put, so a missing field throws before the Bundle gets
            // a partial row.
            exchange = quote.getString("e");
            symbol = quote.getString("t");
            lastPrice = quote.getString("l");
            change = quote.getString("c");
            changePercent = quote.getString("cp");

            // Product- 0=Symbol 1=Exchange 2=Last 3=Change 4=Percent 5=Date time
            b.putString(0 + "_" + Constants.QUOTE_FIELDS[0][0], symbol);
            b.putString(0 + "_" + Constants.QUOTE_FIELDS[1][0], exchange);
            b.putString(0 + "_" + Constants.QUOTE_FIELDS[2][0], lastPrice);
            b.putString(0 + "_" + Constants.QUOTE_FIELDS[3][0], change);
            b.putString(0 + "_" + Constants.QUOTE_FIELDS[4][0], changePercent);
            // The keys come out as "0_t", "0_e", "0_l", "0_c", "0_cp" and "0_lt", taken from the
            // first column of QUOTE_FIELDS.
            b.putString(0 + "_" + Constants.QUOTE_FIELDS[5][0], "");
        }
        catch (Exception e) {

            resultCode = 103;
            count = 0;

        }

        b.putInt("StockSize", count);

        return resultCode;
    }

    /**
     * Expects an object holding a "searchresults" array and stores each element's "id" under its
     * index as a string ("0", "1", ...), with the total under "CidSize". Returns 100 on success
     * and 101 if the JSON is malformed or a field is missing.
     */
    private int parseSearchResults(String response, Bundle b) {

        String id;
        int nReturn = 101;
        JSONObject json;
        JSONArray results;
        int count=0;

        try {
            json = new JSONObject(response);

            results = (JSONArray) json.get("searchresults");

            if (results != null) {

                // 查詢結果筆數
                count = results.length();

                for (int i = 0; i < count; i++) {

                    JSONObject jsonObj = (JSONObject) results.get(i);
                    id = jsonObj.getString("id");
                    // 再將每筆的idx做為key將id值放入bundle
                    b.putString(String.valueOf(i), id);

                }
                nReturn = 100;
            } else {
                nReturn = 100;
            }

            // CidSize is written on both the success and the failure path, so the receiver can
            // read it either way; for an empty array it is 0 and no id keys are added.
            b.putInt("CidSize", count);

        } catch (Exception e) {

            nReturn = 101;
            b.putInt("CidSize", count);

        }

        return  nReturn;

    }

    @Override
    public void run() {

        String jsonStr = "";
        BufferedReader bufferedReader = null;
        int count = 0;
        int s;
        // Stays the reported code when every attempt fails, because the parse step is then
        // skipped.
        int what = 101;
        int result_flag = 5; // for while loop
        Bundle b = new Bundle();
        // Get stock web content

        // limit 3 times to get

        while (count <= 2) {
            try {

                what = 101;
                result_flag = 1;
                // get quote data
                URL oracle = new URL(url);
                URLConnection yc = oracle.openConnection();
                count++;
                // The timeout in ms grows with each opened connection: 4000 on the first, 5000 on
                // the second and 6000 on the third, after which count is 3 and the loop stops.
                s = (1000 * count) + 3000;
                yc.setConnectTimeout(s);
                yc.setReadTimeout(s);

                // If this or reading throws, the reader is closed and the loop retries with a new
                // connection.
                bufferedReader = new BufferedReader(new InputStreamReader(yc.getInputStream()));

                StringBuilder chunk = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // Adds each line to the Stringbuilder until the result
                    // is processed.
                    chunk.append(line);
                }

                bufferedReader.close();
                // This jsonStr is the result from the request
                jsonStr = chunk.toString();

                // Marks a complete read; only this value lets the parse step run.
                result_flag = 100;

                break;
            }
            catch (Exception e) {
                result_flag = 101;
                try {
                    if (bufferedReader != null) bufferedReader.close();
                } catch (Exception ignored) {
                }
            }
        }
        // Response check
        if (result_flag == 100) {

                // Quote requests always report ending as true, whatever value the constructor
                // received.
                if (type == 1) {
                    ending = true;
                    what = parseQuote(jsonStr, b);
                }
                else {
                    what = parseSearchResults(jsonStr, b);

                }


        }

        // On a failed download the Bundle holds only "ending", so the receiver must check what
        // before reading any fields.
        Message msg = new Message();

        msg.what = what;
        b.putBoolean("ending", ending);
        msg.setData(b);

        handler.sendMessage(msg);
    }
}
