package com.telnonex.firmware.metafile;

import java.util.ArrayList;
import java.util.List;

//==============================================================================
/**
 *  A command is read from the script block of a meta file.  A command is a name
 *  followed by a list of command arguments.
 */
public class Command
{
    //--------------------------------------------------------------------------
    /**
     *  The commands understood by the package.
     */
    public enum Type
    {
        /**
         * UNDEFINED marks the end of a phase's command list or an unparsed command; the parser
         * never adds UNDEFINED commands to a phase.
         */
        UNDEFINED, VERIFY, ERASE, BURN, DISCONNECT, ACTIVATE
    }

    //--------------------------------------------------------------------------
    /**
     *  Construct an undefined command.
     */
    /* package */
    Command()
    {
        type = Type.UNDEFINED;
        args = new ArrayList<CommandArg>();
    }
    //--------------------------------------------------------------------------
    /**
     *  Construct a command from components.
     */
    /* package */
    Command(Type command)
    {
        type = command;
        args = new ArrayList<CommandArg>();
    }
    //--------------------------------------------------------------------------
    /**
     *  Construct a command from components.
     */
    /* package */
    Command(Type command, List<CommandArg> a)
    {
        type = command;
        // The list is kept as given, not copied, so the caller must not reuse or change it
        // afterwards.
        args = a;
    }

    //--------------------------------------------------------------------------
    /**
     *  Returns the i-th argument of this command.
     */
    public CommandArg arg(int i)
    {
        // Throws IndexOutOfBoundsException when i is past the end; the argument count depends on
        // the command type, e.g. ERASE always has three and DISCONNECT one or two.
        return args.get(i);
    }
    //--------------------------------------------------------------------------
    /**
     *  Returns `true` if this is a valid script command
     */
    public boolean ok()
    {
        return what() != Type.UNDEFINED;
    }

    //--------------------------------------------------------------------------
    /**
     *  Return Command.Type.UNDEFINED, Command.Type.VERIFY, Command.Type.ERASE,
     *  Command.Type.BURN, Command.Type.DISCONNECT or Command.Type.ACTIVATE,
     *  depending on the command being used.
     */
    public Type what()
    {
        return type;
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        
        // Only the three-argument constructor can store a null type; "???" keeps printing from
        // failing in that case.
        sb.append(type == null ? "???" : type);
        for (CommandArg a : args)
        {
            sb.append(' ');
            sb.append(a);
        }
        
        return sb.toString();
    }

    private List<CommandArg> args;
    private Type             type;
}
