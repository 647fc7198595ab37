/*
 * Holds one numbered entry with a float repart value, an nbPoints string and a name, plus two
 * Boolean flags that callers read and set after construction.
 */
package com.qualaza.pronosoftconcours.objects;

public class RepartPMU {

    private int number;
    private float repart;
    /**
     * The constructor leaves this null, so getInArrival returns null until setInArrival is called,
     * and unboxing it straight into a boolean would throw.
     */
    private Boolean inArrival;
    private String nbPoints;
    private String name;
    /**
     * Starts as false, unlike inArrival, so getIsFinish returns null only if a caller passes null
     * to setIsFinish.
     */
    private Boolean isFinish = Boolean.valueOf(false);

    public RepartPMU(int number, float repart, String nb_points, String name){
        this.number = number;
        this.repart = repart;
        this.nbPoints = nb_points;
        this.name = name;
    }

    public Boolean getIsFinish(){
        return this.isFinish;
    }

    public void setIsFinish(Boolean finish){
        this.isFinish = finish;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public Boolean getInArrival() {
        return inArrival;
    }

    public void setInArrival(Boolean inArrival) {
        this.inArrival = inArrival;
    }

    public float getRepart() {
        return repart;
    }

    public void setRepart(float repart) {
        this.repart = repart;
    }

    public String getNbPoints() {
        return nbPoints;
    }

    public void setNbPoints(String nbPoints) {
        this.nbPoints = nbPoints;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
