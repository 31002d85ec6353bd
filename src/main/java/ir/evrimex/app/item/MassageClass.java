/*
 * Plain mutable holder for a message text, an answer text and an integer code, each read and
 * written through its own getter and setter with no checks.
 */
package ir.evrimex.app.item;

public class MassageClass {

    private String Massage, Answer;
    /**
     * Code stays 0 and both strings stay null until their setters run.
     */
    private int Code;

    public String getMassage() {
        return Massage;
    }



    public void setMassage(String Massage) {
        this.Massage = Massage;
    }

    public String getAnswer() {
        return Answer;
    }

    public void setAnswer(String Answer) {
        this.Answer = Answer;
    }

    public int getCode() {
        return Code;
    }

    public void setCode(int Code) {
        this.Code = Code;
    }


}
