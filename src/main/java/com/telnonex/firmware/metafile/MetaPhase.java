package com.telnonex.firmware.metafile;

import java.util.ArrayList;
import java.util.List;

/**
 * One named step of the script: an ordered command list with a cursor, and the identifier of the
 * phase that follows.
 */
public class MetaPhase
{
    //--------------------------------------------------------------------------
    /**
     *  Construct an empty phase.  It is up to this package to set fill in the
     *  details of this object.
     */
    /* package */
    MetaPhase() {}
    
    /* package */
    MetaPhase(String id)
    {
        this();
        identifier = id;
    }
    //--------------------------------------------------------------------------
    /**
     *  Clear the current phase.
     */
    /* package */ void clear()
    {
        // -1 means no command has been read yet; nextCommand moves it to 0.
        commandIndex = -1;
        identifier = new String();
        nextPhaseIdentifier = new String(); 
        commands.clear();
    }

    /* package */ String identifier()
    {
        return identifier;
    }
    /* package */ String nextPhaseIdentifier()
    {
        return nextPhaseIdentifier;
    }

    //--------------------------------------------------------------------------
    /**
     *  Returns the current command.
     */
    /* package */ Command command()
    {
        // An undefined Command stands in for "before first" or "past last" rather than throwing.
        return commandIndex == -1 || commandIndex == commands.size() ?
            new Command() : commands.get(commandIndex); 
    }

    //--------------------------------------------------------------------------
    /**
     *  Advances to the next command.  This method returns the next command in
     *  the list of commands for this phase.  After each call to
     *    MetaPhase.nextCommand()
     *  the method
     *    Command.ok()
     *  should be called to determine whether or not the returned command is valid.
     */
    public Command nextCommand()
    {
        // Each call past the end increments the index again, so after the undefined end marker a
        // further call throws IndexOutOfBoundsException.
        return ++commandIndex == commands.size() ?
            new Command() : commands.get(commandIndex);
    }
    //--------------------------------------------------------------------------
    /**
     *  Reset the command index to zero and return the first command.  This
     *  method is often preceded by a call to MetaFile.nextPhase()
     */
    public Command firstCommand()
    {
        // Resets to -1 so that the pre-increment in nextCommand lands on index 0.
        commandIndex = -1;
        return nextCommand();
    }
    //--------------------------------------------------------------------------
    /**
     *  Add a command to the phase.
     */
    /* package */ void addCommand(Command c)
    {
        commands.add(c);
    }
    
    /* package */ void setNextIdentifier(String nextIdentifier)
    {
        this.nextPhaseIdentifier = nextIdentifier;
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("Phase '");
        sb.append(identifier);
        sb.append("' Next phase: '");
        sb.append(nextPhaseIdentifier);
        sb.append("'\nCommands:");

        if (commands.size() == 0)
        {
            sb.append('\n');
        }
        else
        {
            for (Command c : commands)
            {
                sb.append('\n');
                sb.append(c.toString());
            }
        }

        return sb.toString();
    }

    private int commandIndex = -1;
    private List<Command> commands = new ArrayList<Command>();
    /**
     * Null for the no-argument constructor, and for the placeholder MetaFile.nextPhase creates
     * after the last phase.
     */
    private String identifier;
    private String nextPhaseIdentifier;
}
