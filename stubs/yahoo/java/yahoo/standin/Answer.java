/*
 * Stands in for Yahoo Finance's servers for tests and the start class (AppStart): one HTTP answer of
 * the stand-in (status, content type, body).
 */
package yahoo.standin;

final class Answer {

	static final String JSON = "application/json;charset=utf-8";
	static final String RSS = "application/rss+xml;charset=utf-8";
	static final String HTML = "text/html;charset=utf-8";

	final int status;
	final String contentType;
	final String body;

	Answer(int status, String contentType, String body) {
		this.status = status;
		this.contentType = contentType;
		this.body = body;
	}

	static Answer json(String body) {
		return new Answer(200, JSON, body);
	}
}
