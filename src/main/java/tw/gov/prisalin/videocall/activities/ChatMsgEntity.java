/*
 * Immutable value holding one chat line; the fields are set once in the constructor and only read
 * afterwards.
 */
package tw.gov.prisalin.videocall.activities;

/**
 * 一則聊天訊息：時間、內容，以及是否為收到的訊息（true 顯示於左側）。
 */
public class ChatMsgEntity {
    private String date;
    private String message;
    private boolean isComMsg;

    public ChatMsgEntity(String date, String message, boolean isComMsg) {
        this.date = date;
        this.message = message;
        this.isComMsg = isComMsg;
    }

    public String getDate() {
        return date;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns isComMsg despite the name: true for a received message, false for one sent.
     */
    public boolean getMsgType() {
        return isComMsg;
    }
}
