package fr.welvaro.telephony_app.utils;

/**
 * One row of the list: a field name and its value, as Cell_Adapter shows them.
 */
public class Cell {
    private final String head;
    private final String data;

    public Cell(String head, String data) {
        this.head = head;
        this.data = data;
    }

    public String getHead() {
        return head;
    }

    public String getData() {
        return data;
    }
}
