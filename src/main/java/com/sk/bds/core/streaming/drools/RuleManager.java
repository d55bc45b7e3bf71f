/*
 * Builds a Drools session in stream mode from generated rule text, feeds it records and gathers
 * what its rules report. Tables are registered with addStreamInfo first, because createRuleSession
 * copies their declare blocks into the rules and insertFactMap looks them up later. Rules write
 * results to an EventResults object bound as a global, which callers read back through
 * getEventResults. setRuleFilePath records the rule file's modification time on HDFS or the local
 * disk. checkRuleUpdate compares against that time so a caller can run reloadRuleSession, which
 * swaps in a new session and a new result list.
 */
package com.sk.bds.core.streaming.drools;

import com.sk.bds.core.streaming.util.DroolsConverter;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.kie.api.KieServices;
import org.kie.api.builder.KieBuilder;
import org.kie.api.builder.KieFileSystem;
import org.kie.api.builder.KieModule;
import org.kie.api.builder.Message;
import org.kie.api.builder.ReleaseId;
import org.kie.api.builder.model.KieBaseModel;
import org.kie.api.builder.model.KieModuleModel;
import org.kie.api.conf.EventProcessingOption;
import org.kie.api.definition.type.FactType;
import org.kie.api.runtime.KieContainer;
import org.kie.api.runtime.KieSession;

public class RuleManager {
    private KieServices ks = KieServices.Factory.get();
    /**
     * Replaced by reloadRuleSession, and every insert and fire goes to the current one.
     */
    private KieSession ksession;
    private Configuration conf;
    private FileSystem fs;
    /**
     * Name of the global the rules write to; set by createRuleSession and reused on reload, so
     * createRuleSession must run first.
     */
    private String resultName;
    private EventResults eventResults;
    private String ruleFilePath;
    private File localFile;
    private Path hdfsFile;
    /**
     * Modification time last seen for the rule file, in milliseconds, as compared by
     * checkRuleUpdate.
     */
    private long lastModified;

    /**
     * Keyed by table name, which is also the declared fact type name that insertFactMap
     * instantiates.
     */
    private Map<String, StreamInfo> streamInfoMap = new HashMap<>();

    public void createRuleSession(String drl, String resultName) throws IOException {
        this.resultName = resultName;
        // Only tables registered before this call are declared in the rules.
        String drlText = DroolsConverter.generateDrl(resultName, streamInfoMap, drl);
        System.out.println("[Rule] Drools script:");
        System.out.println(drlText);
        ReleaseId releaseId1 = ks.newReleaseId("org.kie", "test-upgrade", "1.0.0");
        KieModule km = createAndDeployJarInStreamMode(ks, releaseId1, drlText);
        KieContainer kc = ks.newKieContainer(km.getReleaseId());
        ksession = kc.newKieSession();
        eventResults = new EventResults();
        // The name bound here is the one generateDrl declared in the global line, so the rules and
        // this object share it.
        ksession.setGlobal(resultName, eventResults);
    }

    /**
     * Returns a snapshot; results keep accumulating across fires until deleteEventResults clears
     * them.
     */
    public String[] getEventResults() {
        List<String> events = eventResults.getEvents();
        return events.toArray(new String[events.size()]);
    }

    public void deleteEventResults() {
        eventResults.deleteEvents();
    }

    /**
     * The fact needs one wrapping character at each end and a leading field before the columns.
     * For columns a,b typed integer,string, "(k,1,abc)" becomes "k,1,abc" and splits into k, 1 and
     * abc, so a is set to 1 and b to "abc"; the leading k is skipped.
     */
    public void insertFactMap(String fact, String objectName) throws InstantiationException, IllegalAccessException {
        StreamInfo streamInfo = streamInfoMap.get(objectName);
        // objectName must be a table registered before the session was built, and because the
        // declare has no package, its type lives in defaultpkg.
        FactType recordType = ksession.getKieBase().getFactType("defaultpkg", objectName);
        Object record = recordType.newInstance();
        String[] columnNames = streamInfo.getColumnNames();
        String[] columnTypes = streamInfo.getColumnTypes();
        // A split limit of columns plus one keeps extra commas in the last column, so "(k,1,x,y)"
        // sets b to "x,y"; with too few fields, an ArrayIndexOutOfBoundsException is thrown.
        String[] fact_arr = fact.substring(1, fact.length() - 1).split(",", columnNames.length + 1);
        for (int i = 0; i < columnNames.length; i++) {
            String value = fact_arr[i + 1];
            // A malformed number throws NumberFormatException before anything is inserted, and an
            // unrecognised type leaves the field unset even though its declare made it a String.
            switch (columnTypes[i]) {
                case "integer":
                    recordType.set(record, columnNames[i], Integer.parseInt(value));
                    break;
                case "long":
                    recordType.set(record, columnNames[i], Long.parseLong(value));
                    break;
                case "float":
                    recordType.set(record, columnNames[i], Float.parseFloat(value));
                    break;
                case "double":
                    recordType.set(record, columnNames[i], Double.parseDouble(value));
                    break;
                case "string":
                    recordType.set(record, columnNames[i], value);
                    break;
                default:
                    break;
            }

        }
        // Inserted through the table's named entry point, which the rules must read from to see
        // the record.
        ksession.getEntryPoint(streamInfo.getEntryPoint()).insert(record);
    }

    public void fireAllRules() {
        ksession.fireAllRules();
    }

    /**
     * Columns and types are split on commas and paired by index. Registering the same table again
     * replaces its entry, but only sessions built afterwards see the change.
     */
    public void addStreamInfo(String tableName, String entryPoint, String strColumns, String strFactTypes){
        StreamInfo info = new StreamInfo();
        info.setTableName(tableName);
        info.setColumnNames(strColumns.split(","));
        info.setColumnTypes(strFactTypes.split(","));
        info.setEntryPoint(entryPoint);
        info.setDeclareScript(DroolsConverter.convertDeclare(tableName, strColumns, strFactTypes));
        streamInfoMap.put(tableName, info);
    }

    /**
     * The old session is disposed only once the new one is built, so a rule file that fails to
     * build leaves the old session running. The new module uses version 2.0.0, distinct from the
     * 1.0.0 used by createRuleSession.
     */
    public void reloadRuleSession(String drl) throws IOException {
        // Uses the result name from createRuleSession and whatever tables are registered by now.
        String drlText = DroolsConverter.generateDrl(resultName, streamInfoMap, drl);
        System.out.println("[Rule] Reloaded Drools script:");
        System.out.println(drlText);
        ReleaseId releaseId2 = ks.newReleaseId("org.kie", "test-upgrade", "2.0.0");
        KieModule km = createAndDeployJarInStreamMode(ks, releaseId2, drlText);
        System.out.println("[Rule] After createAndDeployJarInStreamMode()");
        KieContainer kc = ks.newKieContainer(km.getReleaseId());
        System.out.println("[Rule] After newKieContainer()");
        KieSession newSession = kc.newKieSession();
        ksession.dispose();
        System.out.println("[Rule] After dispose()");
        ksession = newSession;
        System.out.println("[Rule] After newKieSession()");
        // Results not read before the swap are dropped along with the old list.
        eventResults = new EventResults();
        ksession.setGlobal(resultName, eventResults);
    }

    /**
     * Writes a pom for the release id, a kmodule with one default base in STREAM mode and one
     * default session, and each text as rules0.drl, rules1.drl and so on. Building adds the module
     * to the KieServices repository, which is how newKieContainer finds it by release id.
     */
    public KieModule createAndDeployJarInStreamMode(KieServices ks, ReleaseId releaseId, String... drls) {
        KieFileSystem kfs = ks.newKieFileSystem();
        kfs.generateAndWritePomXML(releaseId);

        KieModuleModel module = ks.newKieModuleModel();
        KieBaseModel defaultBase = module.newKieBaseModel("kBase1");
        defaultBase.setEventProcessingMode(EventProcessingOption.STREAM).setDefault(true);
        defaultBase.newKieSessionModel("defaultKSession").setDefault(true);
        kfs.writeKModuleXML(module.toXML());

        for (int i = 0; i < drls.length; i++) {
            kfs.write("src/main/resources/rules" + i + ".drl", drls[i]);
        }

        KieBuilder kb = ks.newKieBuilder(kfs);
        kb.buildAll();

        // Build errors are printed, and getKieModule then throws.
        if (kb.getResults().hasMessages(Message.Level.ERROR)) {
            System.out.println(kb.getResults().toString());
        }
        return kb.getKieModule();
    }

    /**
     * Returns true once per change of modification time. If setRuleFilePath recorded 1000 and the
     * file is rewritten at 2000, the first call stores 2000 and returns true, and the next returns
     * false. setRuleFilePath must run first, since the path is dereferenced here.
     */
    public boolean checkRuleUpdate(){
        if (ruleFilePath.startsWith("hdfs://")) {
            try {
                long modified = fs.getFileStatus(hdfsFile).getModificationTime();
                if (modified == lastModified){
                    return false;
                }
                else {
                    lastModified = modified;
                    return true;
                }
            } catch (IOException e) {
                System.out.println("[Rule] Cannot access HDFS");
                return false;
            }
        }
        else {
            // File.lastModified gives 0 for a missing file, so deleting the file also counts as
            // one change.
            if (localFile.lastModified() != lastModified) {
                lastModified = localFile.lastModified();
                return true;
            }
            else {
                return false;
            }
        }
    }

    public String getRuleFilePath() {
        return ruleFilePath;
    }

    /**
     * The file system is chosen from the path. If the status call fails, lastModified keeps its
     * previous value.
     */
    public void setRuleFilePath(String ruleFilePath) {
        if (ruleFilePath.startsWith("hdfs://")) {
            try {
                conf = new Configuration();
                hdfsFile = new Path(ruleFilePath);
                fs = hdfsFile.getFileSystem(conf);
                lastModified = fs.getFileStatus(hdfsFile).getModificationTime();
                System.out.println("[Rule] File Name : " + hdfsFile.getName());
            } catch (IOException e) {
                System.out.println("[Rule] Cannot access HDFS");
            }
        } else {
            localFile = new File(ruleFilePath);
            lastModified = localFile.lastModified();
        }
        this.ruleFilePath = ruleFilePath;
        System.out.println("[Rule] Modified time : " + lastModified);
    }

}
