package ir.evrimex.app.function;

/**
 * One bubble of a conversation: its text, and whether it stands on the left.
 */
public class OneComment {
    /**
     * left picks both the bubble's side and its colour in DiscussArrayAdapter.
     */
    public boolean left;
    public String comment;

    public OneComment(boolean left, String comment) {
        this.left = left;
        this.comment = comment;
    }

    public String getComment() {
        return comment;
    }
}
