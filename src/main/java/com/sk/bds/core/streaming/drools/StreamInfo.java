package com.sk.bds.core.streaming.drools;

/**
 * One source table of a rule session: its columns and types, the entry point its facts go to and
 * the declare block written into the rule text.
 */
public class StreamInfo {
    private String tableName;
    private String[] columnNames;
    private String[] columnTypes;
    private String entryPoint;
    private String declareScript;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String[] getColumnNames() {
        return columnNames;
    }

    public void setColumnNames(String[] columnNames) {
        this.columnNames = columnNames;
    }

    public String[] getColumnTypes() {
        return columnTypes;
    }

    public void setColumnTypes(String[] columnTypes) {
        this.columnTypes = columnTypes;
    }

    public String getEntryPoint() {
        return entryPoint;
    }

    public void setEntryPoint(String entryPoint) {
        this.entryPoint = entryPoint;
    }

    public String getDeclareScript() {
        return declareScript;
    }

    public void setDeclareScript(String declareScript) {
        this.declareScript = declareScript;
    }
}
