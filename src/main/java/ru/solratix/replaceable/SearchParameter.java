/*
 * A search condition made of a name, a check mode and a value, which Rest sends as text in a
 * searchList query parameter. toString writes it as name;mode;value, and the one-string
 * constructor reads that form back.
 */
package ru.solratix.replaceable;

public class SearchParameter {
    private String paramName;
    private int checkMode;
    private Object value;

    public SearchParameter(String paramName, int checkMode, Object value) {
        this.paramName = paramName;
        this.checkMode = checkMode;
        this.value = value;
    }

    /**
     * Splits on the first two semicolons only, so "a;1;x;y" gives name "a", mode 1 and value
     * "x;y". The value comes back as a String, and input without two semicolons or with a
     * non-numeric mode throws.
     */
    public SearchParameter(String sample) {
        int index = sample.indexOf(";");
        paramName = sample.substring(0, index);
        String s = sample.substring(index + 1);

        index = s.indexOf(";");
        checkMode = Integer.valueOf(s.substring(0, index));
        value = s.substring(index + 1);
    }

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public int getCheckMode() {
        return checkMode;
    }

    public void setCheckMode(int checkMode) {
        this.checkMode = checkMode;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override public String toString() {
        return paramName + ";" + checkMode + ";" + value;
    }
}
