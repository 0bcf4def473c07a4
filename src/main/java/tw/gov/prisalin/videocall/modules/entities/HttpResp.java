/*
 * Holds the body text and status code of an HTTP response as a plain mutable pair with getters and
 * setters.
 */
package tw.gov.prisalin.videocall.modules.entities;

public class HttpResp {
	private String respContent;
	private int status;
	public String getRespContent() {
		return respContent;
	}

	public void setRespContent(String respContent) {
		this.respContent = respContent;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
}
