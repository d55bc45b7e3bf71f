/*
 * Matches log lines against a Grok pattern compiled once from caller-supplied pattern definitions,
 * and returns the captured fields as an immutable Scala map.
 */
package com.sk.bds.core.streaming.util;

import io.thekraken.grok.api.Grok;
import io.thekraken.grok.api.Match;
import io.thekraken.grok.api.exception.GrokException;

import scala.Predef;
import scala.collection.JavaConverters;
import scala.collection.immutable.Map;

public class GrokParser {
    private Grok grok;

    /**
     * A compile failure is thrown as an IllegalArgumentException.
     */
    public GrokParser(String defined, String pattern){
        try {
            grok = new Grok();
            grok.addPatternFromReader(new java.io.StringReader(defined));
            grok.compile(pattern, true);
        } catch (GrokException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public Map<String, Object> parse(String message){
        Match gm = grok.match(message);
        // A line that does not match gives null, not an empty map.
        if (gm.isNull()) {
            return null;
        }
        // captures() fills the match's field map before toMap reads it.
        gm.captures();
        return JavaConverters.mapAsScalaMapConverter(gm.toMap()).asScala().toMap(Predef.conforms());
    }
}
