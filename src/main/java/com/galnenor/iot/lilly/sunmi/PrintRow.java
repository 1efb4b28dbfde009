/*
 * A bean holding one String array by reference; texts is null until setTexts runs.
 */
package com.galnenor.iot.lilly.sunmi;

/**
 * One row of a printed table: the texts of its columns, left to right.
 */
public class PrintRow {
    private String[] texts;

    public String[] getTexts() {
        return texts;
    }

    public void setTexts(String[] texts) {
        this.texts = texts;
    }
}
