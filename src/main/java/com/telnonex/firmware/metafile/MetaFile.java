package com.telnonex.firmware.metafile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parsed form of a meta file: script grammar, meta block items, content ids and a map of phases
 * keyed by identifier, plus a cursor on the current phase.
 */
public class MetaFile
{
    //--------------------------------------------------------------------------
    /**
     *  Construct an empty meta file object.  It is up to the MetaFileParser
     *  class to fill this object in.
     */
    /* package */
    MetaFile() {}

    //--------------------------------------------------------------------------
    /**
     *  Returns `true` if there has been no error parsing a meta file
     */
    public boolean ok()
    {
        // A grammar of 0 counts as not parsed, so a file that declares grammar 0 reports not ok
        // even after a successful parse.
        return scriptGrammar == 0 ? false : true;
    }

    /**
     * True until setFirstPhaseApp or setFirstPhaseBsl has been called, and again after clear().
     */
    public boolean pristine()
    {
        return pristine;
    }

    //--------------------------------------------------------------------------
    /**
     *  Clear the file, removing meta data, content ids and phases.
     */
    public void clear()
    {
        scriptGrammar = 0;
        metaStrings.clear();
        metaNumbers.clear();
        metaContentIDs.clear();
        phase.clear();
        phases.clear();
        indexFirstPhaseApp = 0;
        indexFirstPhaseBsl = 0;
        // Both keys share one empty string, the same state the field initializers give a new
        // object.
        firstPhaseAppKey = firstPhaseBslKey = new String();
        pristine = true;
    }

    //--------------------------------------------------------------------------
    /**
     *  Returns the identifier of the currently active phase
     */
    /* package */ String currentPhaseIdentifier()
    {
        // On the placeholder phase created by nextPhase, or before parsing, this is null.
        return phase.identifier();
    }

    //--------------------------------------------------------------------------
    /**
     *  Returns the current phase
     */
    public MetaPhase currentPhase()
    {
        return phase;
    }
    //--------------------------------------------------------------------------
    /**
     *  Advances the current phase to the next phase.
     */
    public MetaPhase nextPhase()
    {
        // The last phase has no next identifier, so the lookup finds nothing and an empty
        // placeholder phase takes its place; its firstCommand() returns an undefined command,
        // which ends the run.
        phase = phases.get(phase.nextPhaseIdentifier());
        if (phase == null)
        {
            phase = new MetaPhase();
        }
        return currentPhase();
    }

    //--------------------------------------------------------------------------
    /**
     *  Sets the current phase to the first phase of the APP script.
     */
    public void setFirstPhaseApp()
    {
        // Leaves phase null if the key was never set or names no phase; the parser always checks
        // the key exists before setting it.
        phase = phases.get(firstPhaseAppKey);
        pristine = false;
    }
    
    //--------------------------------------------------------------------------
    /**
     *  Sets the current phase to the first phase of the BSL script.
     */
    public void setFirstPhaseBsl()
    {
        phase = phases.get(firstPhaseBslKey);
        pristine = false;
    }

    //--------------------------------------------------------------------------
    /**
     *  Set the key of the first APP phase
     */
    /* package */ void setAppKey(String key)
    {
        firstPhaseAppKey = key;
    }

    //--------------------------------------------------------------------------
    /**
     *  Set the key of the first BSL phase
     */
    /* package */ void setBslKey(String key)
    {
        firstPhaseBslKey = key;
    }

    //--------------------------------------------------------------------------
    /**
     *  Add a phase to the metafile.
     */
    /* package */ void addPhase(String key, MetaPhase p)
    {
        phases.put(key, p);
    }

    //--------------------------------------------------------------------------
    /**
     *  Returns the phase identified by `key`, or null.
     */
    /* package */ MetaPhase getPhase(String key)
    {
        return phases.get(key);
    }

    //--------------------------------------------------------------------------
    /**
     *  Set the current phase
     */
    /* package */ void setCurrentPhase(MetaPhase p)
    {
        phase = p;
    }
    //--------------------------------------------------------------------------
    /**
     *  Returns all the phases in the metafile
     */
    /* package */ Collection<MetaPhase> getPhases()
    {
        return phases.values();
    }

    //--------------------------------------------------------------------------
    /**
     *  Return the value of the meta block number identified by `key`
     */
    /* package */ int metaNumber(String key)
    {
        Integer num = metaNumbers.get(key);
        // Unboxing throws NullPointerException when the key is absent; call hasMetaNumber first.
        return num;
    }

    //--------------------------------------------------------------------------
    /**
     *  Return the value of the meta block string identified by `key`
     */
    /* package */ String metaString(String key)
    {
        String str = metaStrings.get(key);
        return str;
    }

    //--------------------------------------------------------------------------
    /**
     *  Add a meta block number item to the file.
     */
    /* package */ void addMetaNumber(String key, int value)
    {
        metaNumbers.put(key, value);
    }

    //--------------------------------------------------------------------------
    /**
     *  Add a meta block string item to the file.
     */
    /* package */ void addMetaString(String key, String value)
    {
        metaStrings.put(key, value);
    }

    /* package */ void addContentID(String content)
    {
        metaContentIDs.add(content);
    }

    /* package */ boolean hasMetaString(String key)
    {
        return metaStrings.containsKey(key);
    }

    /* package */ boolean hasMetaNumber(String key)
    {
        return metaNumbers.containsKey(key);
    }

    /* package */ boolean hasContent(String key)
    {
        return metaContentIDs.contains(key);
    }

    /* package */ int contentItemCount()
    {
        return metaContentIDs.size();
    }

    public List<String> contentIDs()
    {
        // Returns the live list, so callers changing it also change this file's content ids.
        return metaContentIDs;
    }

    /* package */ int scriptGrammar()
    {
        return scriptGrammar;
    }
    //--------------------------------------------------------------------------
    /**
     *  Set the script grammar number
     */
    /* package */ void setScriptGrammar(int grammar)
    {
        scriptGrammar = grammar;
    }
    //--------------------------------------------------------------------------
    /**
     *  Return the value of the `pkgVer` meta string item, if found.
     */
    public String firmwareVersion()
    {
        // Null when the meta block had no pkgVer item.
        return metaString("pkgVer");
    }
    //--------------------------------------------------------------------------
    /**
     *  Print the metafile
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("========================================\n");

        sb.append("Script grammar: ");
        sb.append(scriptGrammar);

        sb.append('\n');

        sb.append("Meta Block String Items:\n");
        for (Map.Entry<String, String> item : metaStrings.entrySet())
        {
            sb.append("  '");
            sb.append(item.getKey());
            sb.append("' is '");
            sb.append(item.getValue());
            sb.append("'\n");
        }

        sb.append("Meta block Numeric Items:\n");
        for (Map.Entry<String, Integer> item : metaNumbers.entrySet())
        {
            sb.append("  '");
            sb.append(item.getKey());
            sb.append("' is '");
            sb.append(item.getValue());
            sb.append("'\n");
        }

        int ii = 0;
        sb.append("Content identifiers: ");
        for (String id : metaContentIDs)
        {
            sb.append(ii > 0 ? ", '" : "'");
            sb.append(id);
            sb.append('\'');
            ++ii;
        }

        sb.append("\n\nCurrent phase\n");
        sb.append("-------------\n");
        sb.append("First phase app: ");
        // These two indexes are only ever zeroed, so the printout always shows 0 here.
        sb.append(indexFirstPhaseApp);
        sb.append(" \n");
        sb.append("First phase bsl: ");
        sb.append(indexFirstPhaseBsl);
        sb.append(" \n");
        // Throws if the current phase is null, e.g. after setFirstPhaseApp with an unknown key.
        sb.append(phase.toString());
        sb.append("\n-------------\n");

        sb.append("\nAll phases\n");
        sb.append("----------");
        for (MetaPhase p : phases.values())
        {
            sb.append('\n');
            sb.append(p.toString());
            sb.append('\n');
        }

        sb.append("========================================\n");

        return sb.toString();
    }

    private int scriptGrammar;
    private Map<String, String> metaStrings = new HashMap<String,String>();
    private Map<String, Integer> metaNumbers = new HashMap<String,Integer>();
    private List<String> metaContentIDs = new ArrayList<String>();
    private Map<String, MetaPhase> phases = new HashMap<String,MetaPhase>();
    private MetaPhase phase = new MetaPhase();
    private boolean pristine = true;

    private int    indexFirstPhaseApp;
    private int    indexFirstPhaseBsl;
    /**
     * Chained assignment: both keys start as the same empty string.
     */
    private String firstPhaseBslKey, firstPhaseAppKey = firstPhaseBslKey = new String();
}
