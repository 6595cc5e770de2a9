/*
 * A thread that, when run, passes its result field (0 unless changed) to the ResultSetter
 * registered beforehand.
 */
package ca.solnefen.closethebox;

public class ThreadWithResult extends Thread
{
    protected int result = 0;
    private ResultSetter setter;

    public void setResultSetter(ResultSetter setter)
    {
        this.setter = setter;
    }

    @Override
    public void run()
    {
        setter.setResult(result);
    }
}
