/*
 * Downloads a company document on its own thread, using the same growing-timeout retry as the
 * quote fetcher, then flattens its related rows into a Bundle and posts it to the caller's
 * Handler. Each row i becomes keys "i_" plus a QUOTE_FIELDS code, filled from fixed positions in
 * that row's values array. "StockSize" gives the number of rows. The Message's what is 102 when
 * parsing succeeds and 103 when either the download or the parse fails.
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

public class CompanyFetcher extends Thread {

    private final String tag = "GConnection";
    private Handler handler;
    private String url;
    /**
     * Copied unchanged into the Bundle under "ending".
     */
    private boolean ending;

    public CompanyFetcher(Handler parentHandler, String url, boolean ending) {

        this.handler = parentHandler;
        this.url = url;
        this.ending = ending;

    }

    /**
     * Walks company, then related, then rows, and reads each row's "values" array by position. A
     * row with fewer than eight values throws, and the method then returns 103.
     */
    private int parseCompany(String response, Bundle b) {
        String k;
        int nReturn = 102;
        JSONArray rows = null;
        JSONObject companyJson = null;
        JSONObject relatedJson = null;
        JSONObject row = null;
        JSONArray values;
        int count = 0;
        try {
            companyJson = new JSONObject(response);
            companyJson = (JSONObject) companyJson.get("company");

            // Company
            if (companyJson != null) {
                // Related
                relatedJson = (JSONObject) companyJson.get("related");
                // Rows
                if (relatedJson != null) {
                    rows = (JSONArray) relatedJson.get("rows");

                    if (rows != null) {

                        count = rows.length();

                        // Example: for row 2 whose values hold "NAS", "ABC", "12.5", (unread),
                        // "+0.3", "2.4%" at positions 2 to 7, the keys become "2_e"=NAS,
                        // "2_t"=ABC, "2_l"=12.5, "2_c"=+0.3 and "2_cp"=2.4%.
                        for (int i = 0; i < count; i++) {

                            k = String.valueOf(i);
                            row = (JSONObject) rows.get(i);
                            values = (JSONArray) row.get("values");

                            // Product- 0=Symbol 1=Exchange 2=Last 3=Change 4=Percent 5=Date time
                            // 2 -> Exchange
                            k = values.getString(2);
                            b.putString(i + "_" + Constants.QUOTE_FIELDS[1][0], k);
                            // 3 -> Symbol
                            k = values.getString(3);
                            b.putString(i + "_" + Constants.QUOTE_FIELDS[0][0], k);
                            // 4 -> Last price
                            k = values.getString(4);
                            b.putString(i + "_" + Constants.QUOTE_FIELDS[2][0], k);
                            // 6 -> change
                            k = values.getString(6);
                            b.putString(i + "_" + Constants.QUOTE_FIELDS[3][0], k);
                            // 7 -> percent
                            k = values.getString(7);
                            b.putString(i + "_" + Constants.QUOTE_FIELDS[4][0], k);
                            // clear
                            b.putString(i + "_" + Constants.QUOTE_FIELDS[5][0], "");

                            // Repeats the previous put with the same key and k, so it has no
                            // further effect.
                            b.putString(i + "_" + Constants.QUOTE_FIELDS[5][0], "");
                        }
                    }
                }
            }

        } catch (Exception e) {
            nReturn = 103;

        }

        // StockSize stays 0 when parsing fails before the rows array is reached.
        b.putInt("StockSize", count);


        return nReturn;
    }

    @Override
    public void run() {

        String jsonStr = "";
        BufferedReader bufferedReader = null;
        int count = 0;
        int s;
        // A failed download also reports 103, the same code as a parse failure, so what alone does
        // not tell the two apart.
        int what = 103;
        int result_flag = 5; // for while loop
        Bundle b = new Bundle();
        // Get stock web content

        // limit 3 times to get

        while (count <= 2) {
            try {

                what = 103;
                result_flag = 1;
                // get Company data
                URL oracle = new URL(url);
                URLConnection yc = oracle.openConnection();
                count++;
                // The timeout grows per opened connection: 4000, 5000, then 6000 ms.
                s = (1000 * count) + 3000;
                yc.setConnectTimeout(s);
                yc.setReadTimeout(s);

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

                result_flag = 100;

                break;
            }
            catch (Exception e) {
                result_flag = 101;
                try {
                    // Closing here releases the stream of the failed attempt before the next
                    // connection is opened.
                    if (bufferedReader != null) bufferedReader.close();
                } catch (Exception ignored) {
                }
            }
        }
        // Response check
        if (result_flag == 100) {

                what = parseCompany(jsonStr, b);

            }


        Message msg = new Message();

        msg.what = what;
        // The Bundle is sent on every path, holding at least "ending", so the receiver can always
        // read that key.
        b.putBoolean("ending", ending);
        msg.setData(b);

        handler.sendMessage(msg);
    }
}
