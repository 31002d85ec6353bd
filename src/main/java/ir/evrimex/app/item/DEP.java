package ir.evrimex.app.item;

/**
 * One expert of the chat list: id, title and the address of its icon.
 */
public class DEP {
    /**
     * All three are null until set. img holds the icon's address as given, without any check.
     */
    private String id, title, img;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }
}
