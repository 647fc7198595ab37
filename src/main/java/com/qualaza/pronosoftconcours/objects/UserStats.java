package com.qualaza.pronosoftconcours.objects;

/**
 * A listed user with the three values of one statistics row, in the order of the titles.
 */
public class UserStats extends Users {

    private String stat1;
    private String stat2;
    private String stat3;

    public UserStats(String username, String user_id) {
        super(username, user_id);
    }

    public String getStat1() {
        return stat1;
    }

    public void setStat1(String _stat1) {
        stat1 = _stat1;
    }

    public String getStat2() {
        return stat2;
    }

    public void setStat2(String _stat2) {
        stat2 = _stat2;
    }

    public String getStat3() {
        return stat3;
    }

    public void setStat3(String _stat3) {
        stat3 = _stat3;
    }
}
