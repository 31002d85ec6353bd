/*
 * Plain mutable holder for five string fields, BTime, DayN, ETime, GroupNum and UName, each
 * written through its own setter and read through its own getter with no checks or conversion.
 */
package ir.evrimex.app.item;

public class SCADUAL {
    /**
     * Fields are package-private, so code in this package can skip the accessors; each starts
     * null.
     */
    String BTime, DayN, ETime, GroupNum, UName;


    public void setBTime(String BTime) {

        this.BTime = BTime;
    }

    public void setDayN(String dayN) {
        DayN = dayN;
    }

    public void setETime(String ETime) {
        this.ETime = ETime;
    }

    public void setGroupNum(String groupNum) {
        GroupNum = groupNum;
    }

    public void setUName(String UName) {
        this.UName = UName;
    }

    public String getBTime() {
        return BTime;
    }

    public String getDayN() {
        return DayN;
    }

    public String getETime() {
        return ETime;
    }

    public String getGroupNum() {
        return GroupNum;
    }

    public String getUName() {
        return UName;
    }
}
