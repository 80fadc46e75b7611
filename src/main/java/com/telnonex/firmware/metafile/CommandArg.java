/*
 * Holds one argument of a script command as a tagged value: the Type in `what` decides whether
 * `intVal` or `strVal` carries the data, and toString and toInt both switch on it. MetaFileParser
 * builds NUMBER arguments for erase and disconnect_to values, and IDENTIFIER arguments for burn
 * content ids and disconnect targets.
 */
package com.telnonex.firmware.metafile;

import com.telnonex.support.Logger;

public class CommandArg
{
    private static final Logger log = Logger.getLogger(CommandArg.class);

    //--------------------------------------------------------------------------
    /**
     *  Construct a default command argument.  The default arg is undefined.
     */
    /* package */
    CommandArg()
    {
        // An undefined argument prints as "???" and converts to 0.
        what = Type.UNDEFINED;
    }
    //--------------------------------------------------------------------------
    /**
     *  Construct a command argument of the given type.
     */
    /* package */
    CommandArg(Type arg)
    {
        what = arg;
    }
    //--------------------------------------------------------------------------
    /**
     *  Construct a numeric argument.
     */
    /* package */
    CommandArg(int v)
    {
        what   = Type.NUMBER;
        intVal = v;
    }
    //--------------------------------------------------------------------------
    /**
     *  Construct a string argument.
     */
    /* package */
    CommandArg(String s)
    {
        what   = Type.STRING;
        strVal = s;
    }
    //--------------------------------------------------------------------------
    /**
     *  Construct a string argument of specific type
     */
    /* package */
    CommandArg(Type arg, String s)
    {
        what   = arg;
        strVal = s;
    }

    /* package */ Type type()
    {
        return what;
    }
    @Override
    public String toString()
    {
        String str;
        switch (what)
        {
        case NUMBER:
            str = Integer.toString(intVal);
            break;
        case STRING:
        case IDENTIFIER:
            str = strVal;
            break;
        default:
            str = "???";
            break;
        }
        return str;
    }
    
    /**
     * NUMBER returns the stored value. STRING is parsed as plain decimal with Integer.parseInt, so
     * "0x10" logs an error and yields 0 rather than 16. IDENTIFIER and UNDEFINED yield 0, so a
     * caller cannot tell a stored 0 from a failed conversion.
     */
    public int toInt()
    {
        int nRet;
        switch (what)
        {
        case NUMBER:
            nRet = intVal;
            break;
        case STRING:
            try
            {
                nRet = Integer.parseInt(strVal);
            }
            catch (NumberFormatException ex)
            {
                log.error("Asked for int value of a non-numeric string");
                nRet = 0;
            }
            break;
        case IDENTIFIER:
            nRet = 0;
            break;
        default:
            nRet = 0;
            break;
        }
        return nRet;
    }

    /* package */
    enum Type
    {
        UNDEFINED, NUMBER, STRING, IDENTIFIER
    }

    /**
     * Constructors set at most the field that matches `what`; the other keeps its default of 0 or
     * null.
     */
    private Type   what;
    private int    intVal;
    private String strVal;

}
