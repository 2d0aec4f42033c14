package cutter.informationall.pdfcutter.NavigiationDrawer;

/**
 * One chat message. The field names are the database children's names and the keys of the Gson
 * cache in "MyObject"; the Firebase client writes the children from the getters.
 */
public class ChatMessages {
    private String message;
    private String time;
    private String date;
    private String whoSend;
    private String seen;

    public ChatMessages(String message, String time, String date, String whoSend, String seen) {
        this.message = message;
        this.time = time;
        this.date = date;
        this.whoSend = whoSend;
        this.seen = seen;
    }

    public String getMessage() {
        return message;
    }

    public String getTime() {
        return time;
    }

    public String getDate() {
        return date;
    }

    public String getWhoSend() {
        return whoSend;
    }

    public String getSeen() {
        return seen;
    }
}
