/*
 * Declares one callback through which an implementer receives an integer score.
 */
package ca.solnefen.closethebox;

public interface ResultSetter {
    public void setResult(int pScore);

}
