/*
 * Keeps one lazily created, process-wide holder with two string fields, a TV identifier and a
 * power state. Both fields stay null until a setter runs.
 */
package Myglobal;

public class myGlobalVariables {
    private static myGlobalVariables instance;
    private String TvId;
    private String Power;

    private myGlobalVariables(){

    }

    /**
     * Because the method is synchronized, concurrent first calls still create only one instance.
     */
    public static synchronized myGlobalVariables getInstance(){
        if(instance==null){
            instance=new myGlobalVariables();
        }
        return instance;
    }

    public void setTvId(String TvId){
        this.TvId=TvId;
    }

    public String getTvId(){
        return this.TvId;
    }

    public void setPower(String Power){
        this.Power=Power;
    }

    public String getPower(){
        return this.Power;
    }

}
