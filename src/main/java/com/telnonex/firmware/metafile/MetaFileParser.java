/*
 * Turns meta file text into a MetaFile by recursive descent over a regex lexer. parse primes one
 * shared Token, then requires the script, meta and optional sequence sections in that order. Each
 * grammar method reads the current token and advances it in place, and finalize_metafile then
 * checks the links between phases. Command strings inside phases are split on spaces and mapped to
 * Command objects by string_to_command. Errors are ParseExceptions whose offset is lexCount, a
 * count of lexed tokens rather than a character position.
 */
package com.telnonex.firmware.metafile;

import com.telnonex.support.Logger;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MetaFileParser
{
    private static final Logger log = Logger.getLogger(MetaFileParser.class);

    //--------------------------------------------------------------------------
    public MetaFile parse(String metaFile) throws ParseException
    {
        MetaFile mf = new MetaFile();
        // startLexer resets lexCount and replaces the matcher, so it must come before the first
        // next_token; the single Token is the one-token lookahead that every grammar method reads
        // and updates.
        startLexer(metaFile);
        Token tok = new Token();
        next_token(tok);
        script(tok, mf);
        meta(tok, mf);
        sequence(tok, mf);
        finalize_metafile(mf);
        return mf;
    }

    private void next_token(Token tok)
    {
        Token t;

        do
        {
            // Whitespace and comments are dropped here, so grammar methods never see them, but
            // each one still adds to lexCount.
            t = lex();
        }
        while ((t.type == TokenType.WHITE) || (t.type == TokenType.COMMENT));

        log.debug("tok %s '%s'", t.type, t.data);
        // The caller's Token is overwritten rather than replaced, which is how every method
        // sharing it sees the advance.
        tok.assignFrom(t);
    }

    // the same as next_token - but with different semantics
    private void eat(Token tok)
    {
        next_token(tok);
    }

    private void skip_to_next_label(Token tok)
    {
        // Advances at least once, so the unexpected label is passed over together with any values
        // after it, stopping at the next label or at end of input.
        do
        {
            next_token(tok);
        }
        while ((tok.type != TokenType.LABEL) && (tok.type != TokenType.EOI));
    }

    private String label(Token tok) throws ParseException
    {
        throw_if(tok.type != TokenType.LABEL,
                "Expected label. Got " + tok.data);
        return tok.data;
    }

    private void consume_label(Token tok, String what) throws ParseException
    {
        String expected = "Expected '" + what + "' label";

        throw_if(!label(tok).equals(what), expected);
        eat(tok);
    }

    private boolean is_label(Token tok, String what) throws ParseException
    {
        // The type check short-circuits before label, so a non-label token yields false instead of
        // an exception.
        return (tok.type == TokenType.LABEL) && label(tok).equals(what);
    }

    private int number(Token tok) throws ParseException
    {
        throw_if(tok.type != TokenType.NUMBER, "Expected number");
        // NUMBER tokens hold only decimal digits, so hex and binary forms never reach here, but a
        // leading zero still selects octal: "010" yields 8.
        return parseInt(tok.data);
    }

    private int consume_number(Token tok) throws ParseException
    {
        int n = number(tok);
        eat(tok);
        return n;
    }

    private String identifier(Token tok) throws ParseException
    {
        throw_if(tok.type != TokenType.IDENTIFIER, "Expected identifier");
        return tok.data;
    }

    private String consume_identifier(Token tok) throws ParseException
    {
        String str = identifier(tok);
        eat(tok);
        return str;
    }

    private String string_literal(Token tok) throws ParseException
    {
        throw_if(tok.type != TokenType.STRING, "Expected string literal");
        return tok.data;
    }

    private String consume_string_literal(Token tok) throws ParseException
    {
        String str = string_literal(tok);
        eat(tok);
        return str;
    }

    private Command string_to_command(String commandLine) throws ParseException
    {
        ArrayList<CommandArg> args    = new ArrayList<CommandArg>();
        ArrayList<String> splits = new ArrayList<String>();
        // StringTokenizer drops empty pieces, so doubled spaces still give the same words; tabs
        // are not separators.
        StringTokenizer splitter = new StringTokenizer(commandLine, " ");
        while (splitter.hasMoreTokens())
        {
            String nextToken = splitter.nextToken();
            if ((nextToken != null) && (nextToken.length() != 0))
                splits.add(nextToken);
        }

        Command cmdRet;

        throw_if(splits.size() == 0, "Eh? No command in command block? WTF?");
        String  commandSplit = splits.get(0);
        if (commandSplit.equals("verify_hw"))
        {
            cmdRet = new Command(Command.Type.VERIFY);
        }
        else if (commandSplit.equals("activate"))
        {
            cmdRet = new Command(Command.Type.ACTIVATE);
        }
        else if (commandSplit.equals("erase"))
        {
            // Example: "erase 0x8000 512 4" passes the count check and becomes ERASE with NUMBER
            // args 32768, 512 and 4, because these words go through the prefix-aware parseInt.
            throw_if(splits.size() != 4,
                    "Expected base address, page size, and page count for 'erase' command");
            int val = parseInt(splits.get(1));
            args.add(new CommandArg(val));
            val = parseInt(splits.get(2));
            args.add(new CommandArg(val));
            val = parseInt(splits.get(3));
            args.add(new CommandArg(val));
            cmdRet = new Command(Command.Type.ERASE, args);
        }
        else if (commandSplit.equals("burn"))
        {
            throw_if(splits.size() != 2, "Expected content id for 'burn' commnad");
            args.add(new CommandArg(CommandArg.Type.IDENTIFIER, splits.get(1)));
            cmdRet = new Command(Command.Type.BURN, args);
        }
        else if (commandSplit.equals("disconnect_to"))
        {
            throw_if(splits.size() == 1,
                    "Expected disconect target APP_OLD, APP_NEW, or BSL");
            String  firstArg = splits.get(1);
            throw_if(
                    !(firstArg.equals("APP_OLD") || firstArg.equals("APP_NEW") || firstArg.equals("BSL")),
                    "Expected disconnect target to be APP_OLD, APP_NEW or BSL, not " + firstArg);
            args.add(new CommandArg(CommandArg.Type.IDENTIFIER, firstArg));

            // The optional number is parsed only when exactly three words are present; with more
            // words, only the target is kept.
            if (splits.size() == 3)
            {
                int val = parseInt(splits.get(2));
                args.add(new CommandArg(val));
            }

            cmdRet = new Command(Command.Type.DISCONNECT, args);
        }
        else {
            // lexCount already includes the token after the command string, so the offset points
            // past the string literal.
            throw new ParseException("Unknown command '" + commandSplit + "'",
                    lexCount);
        }

        log.debug("parsed command '%s'", cmdRet.toString());
        return cmdRet;
    }

    private void finalize_metafile(MetaFile mf) throws ParseException
    {
        // Zero or one phase may lack a next_phase, so phases linked only in a cycle pass. Phases
        // come back in HashMap order, so which error is reported first does not follow file order.
        boolean seenLast = false;

        for (MetaPhase p : mf.getPhases())
        {
            String next = p.nextPhaseIdentifier();

            // A phase without next_phase keeps the null identifier left by its constructor; the
            // empty-string test covers MetaPhase.clear.
            if ((next == null) || (next.length() == 0))
            {
                throw_if(seenLast, "Only 1 phase (the last) cannot have a next_phase");
                seenLast = true;
            }
            else
            {
                throw_if(mf.getPhase(next) == null, "The phase '"
                        + next + "' is referenced but does not exist");
            }
        }
    }

    private void command_list(Token tok, MetaPhase phase) throws ParseException
    {
        consume_label(tok, "command");
        String commandStr = consume_string_literal(tok);

        Command cmd = string_to_command(commandStr);
        if (cmd.what() != Command.Type.UNDEFINED)
        {
            phase.addCommand(cmd);
        }

        // label is reached only for non-EOI tokens, and it throws "Expected label" if anything
        // other than a label follows a command string, so a stray identifier or number there is an
        // error rather than the end of the list.
        if (tok.type != TokenType.EOI && label(tok) != null &&
                is_label(tok, "command"))
        {
            command_list(tok, phase);
        }
    }

    private void phase_blk(Token tok, MetaFile mf) throws ParseException
    {
        consume_label(tok, "phase");
        String phaseName = consume_identifier(tok);
        log.debug("seq phase name: " + phaseName);

        MetaPhase phase = new MetaPhase(phaseName);

        // Get the next phase 
        if (label(tok).equals("next_phase"))
        {
            eat(tok);
            phase.setNextIdentifier(consume_identifier(tok));
            log.debug("seq next phase name: " + phase.nextPhaseIdentifier());
        }

        command_list(tok, phase);

        // The phase is stored only after its commands are parsed; a later phase with the same name
        // replaces it in the map.
        mf.addPhase(phaseName, phase);

        // Consume zero or more phase blocks
        if (is_label(tok, "phase"))
        {
            phase_blk(tok, mf);
        }
    }

    private void sequence(Token tok, MetaFile mf) throws ParseException
    {
        // The whole section is optional; without it the MetaFile has no phases, and its current
        // phase stays the empty MetaPhase it was created with.
        if ((tok.type == TokenType.LABEL) && label(tok).equals("sequence"))
        {
            eat(tok);

            consume_label(tok, "first_phase_app");
            String firstPhaseApp = consume_identifier(tok);
            consume_label(tok, "first_phase_bsl");
            String firstPhaseBsl = consume_identifier(tok);

            phase_blk(tok, mf);

            // Check first_phase_app to make sure there is such phase
            MetaPhase foundPhaseApp = mf.getPhase(firstPhaseApp);
            // The first-phase names are resolved only after every phase block is read, so those
            // phases may appear anywhere in the list.
            throw_if(foundPhaseApp == null, "Could not find first phase app named '"+firstPhaseApp+"'");
            mf.setAppKey(firstPhaseApp);

            // Check first_phase_bsl to make sure there is such phase
            MetaPhase foundPhaseBsl = mf.getPhase(firstPhaseBsl);
            throw_if(foundPhaseBsl==null,"Could not find first phase bsl named '"+firstPhaseBsl+"'");
            mf.setBslKey(firstPhaseBsl);
            
            // The BSL first phase becomes current, and pristine stays true, until setFirstPhaseApp
            // or setFirstPhaseBsl is called.
            mf.setCurrentPhase(foundPhaseBsl);
        }
    }

    private void script(Token tok, MetaFile mf) throws ParseException
    {
        consume_label(tok, "script");

        consume_label(tok, "grammar");
        int n = consume_number(tok);
        // MetaFile.ok treats a grammar of 0 as failure, so "grammar: 0" parses but gives a file
        // that reports not ok.
        mf.setScriptGrammar(n);
    }

    private void meta(Token tok, MetaFile mf) throws ParseException
    {
        consume_label(tok, "meta");
        pkg_data_items(tok, mf);
    }

    private void pkg_data_items(Token tok, MetaFile mf) throws ParseException
    {
        String label;
        do {

            // Every item must begin with a label. A value left over from the previous item, as in
            // "hw_ver: 1 2", makes label throw on the 2.
            label = label(tok);
            log.debug("meta label= " + label);

            if (label.equals("hw_ver"))
            {
                eat(tok);
                throw_if(mf.hasMetaNumber(label), "Duplicate 'hw_ver' key");
                // hw_ver and dfuFlavor must be NUMBER tokens, so a value such as 0x10 lexes as an
                // identifier and fails with "Expected number".
                int val = consume_number(tok);
                log.debug("meta 'hw_ver' is " + val);
                mf.addMetaNumber(label, val);
            }
            else if (label.equals("content"))
            {
                eat(tok);
                pkg_content_block(tok, mf);
            }
            else if (label.equals("id"))
            {
                eat(tok);
                throw_if(mf.hasMetaString(label), "Duplicate 'id' key");
                // id and pkgVer must lex as IDENTIFIER tokens: "1.2.3" qualifies, but an all-digit
                // value such as 3 becomes a NUMBER and fails with "Expected identifier".
                String id = consume_identifier(tok);
                log.debug("meta 'id' is: "+id);
                mf.addMetaString(label, id);
            }
            else if (label.equals("pkgVer"))
            {
                eat(tok);
                throw_if(mf.hasMetaString(label), "Duplicate 'pkgVer' key");
                String pkgVer = consume_identifier(tok);
                log.debug("meta 'pkgVer' is: "+pkgVer);
                mf.addMetaString(label, pkgVer); 
            }
            else if (label.equals("name"))
            {
                eat(tok);
                throw_if(mf.hasMetaString(label), "Duplicate 'name' key");
                // name and date must be double-quoted; the lexer has already stripped the quotes.
                String name = consume_string_literal(tok);
                log.debug("meta 'name' is: "+name);
                mf.addMetaString(label, name); 
            }
            else if (label.equals("date"))
            {
                eat(tok);
                throw_if(mf.hasMetaString(label), "Duplicate 'date' key");
                String date = consume_string_literal(tok);
                log.debug("meta 'date' is: "+date);
                mf.addMetaString(label, date);
            }
            else if (label.equals("dfuFlavor"))
            {
                eat(tok);
                throw_if(mf.hasMetaNumber(label), "Duplicate 'dfuFlavor' key");
                int val = consume_number(tok);
                log.debug("meta 'dfuFlavor' is: "+val);
                mf.addMetaNumber(label, val);
            }
            else if (label.equals("sequence"))
            {
                // do nothing - the phase map parser wants to be passed the
                // 'sequence' label
            }
            else {
                // Unknown keys only draw a warning; skip_to_next_label discards the key and its
                // values, and the loop resumes at the next label or stops at end of input.
                String unexpected = "Unexpected '" + label
                        + "' in meta block";
                log.warn(unexpected);
                skip_to_next_label(tok);
            }
        } while (!(label.equals("sequence") || tok.type == TokenType.EOI));

        // These checks run once the loop stops at "sequence:" or at end of input; pkgVer, name and
        // date remain optional.
        throw_if(mf.contentItemCount() == 0, "No 'content' items in meta block");
        throw_if(!mf.hasMetaNumber("hw_ver"), "Missing 'hw_ver' key");
        throw_if(!mf.hasMetaNumber("dfuFlavor"), "Missing 'dfu_flavor' key");
        throw_if(!mf.hasMetaString("id"), "Missing 'id' key");
    }

    private void pkg_content_block(Token tok, MetaFile mf) throws ParseException
    {
        for (;;) {
            // At least one identifier is required, and only commas separate items. "content: app,
            // bsl" records app then bsl. "content: app bsl" stops after app and then fails at bsl,
            // because pkg_data_items expects a label.
            String ident = consume_identifier(tok);
            throw_if(mf.hasContent(ident), "Duplicate content item: " + ident);
            log.debug("meta content identifier is: " + ident);
            mf.addContentID(ident);
            if (tok.type == TokenType.COMMA) {
                eat(tok);
            }
            else {
                return;
            }
        }
    }

    //==========================================================================
    //  Some non-nonterminal helpers here.
    //==========================================================================

    private void throw_if(boolean b, String s) throws ParseException
    {
        if (b)
            throw new ParseException(s, lexCount);
    }

    //==========================================================================
    //                                    L E X E R
    //==========================================================================

    private enum TokenType
    {
        /**
         * EOI has no pattern; it is produced only in lex's fallback branches, so its group is
         * never looked up.
         */
        EOI(null, -1),
        COMMENT(";[^\\r\\n]*", 1),
        WHITE("\\s+", 2),
        COMMA(",", 3),
        /**
         * Group numbers index the combined pattern built in startLexer, where each pattern gets
         * its own enclosing group. LABEL's outer group is therefore 4 and its inner name group 5,
         * and STRING's inner content group is 7, which drops the colon and the quotes. A new
         * pattern with its own groups shifts every later number. Label names allow only letters,
         * underscore and hyphen, so "a1:" does not lex as a label.
         */
        LABEL("([A-Za-z_\\-]+):", 5),
        STRING("\"([^\"]*)\"", 7),
        /**
         * The lookahead rejects a digit run followed by a letter, digit, dot, underscore or
         * hyphen, so "0x10" and "1.5" lex whole as IDENTIFIER tokens.
         */
        NUMBER("[0-9]+(?![A-Za-z0-9\\._\\-])", 8),
        IDENTIFIER("[A-Za-z0-9\\._\\-]+", 9);

        TokenType(String pattern, int group)
        {
            this.pattern = pattern;
            this.group = group;
        }

        public final String pattern;
        public final int group;
    }

    /**
     * One Token is reused as the parser's lookahead; assignFrom copies each freshly lexed token
     * into it.
     */
    private static class Token
    {
        private TokenType type;
        private String data;

        private Token()
        {
        }

        private Token(TokenType type, String data)
        {
            this.type = type;
            this.data = data;
        }

        private void assignFrom(Token update)
        {
            this.type = update.type;
            this.data = update.data;
        }

        @Override
        public String toString()
        {
            return String.format("(%s %s)", type.name(), data);
        }
    }

    private void startLexer(String input)
    {
        lexCount = 0;

        StringBuilder patternBuffer = new StringBuilder();
        // Alternatives keep enum order, and at each position the regex tries them left to right,
        // so every earlier type wins over IDENTIFIER wherever both could match.
        for (TokenType tokenType : TokenType.values())
        {
            // Skip EOI token type because it has null pattern and its group index is a sentinel.
            if (tokenType.pattern != null)
            {
                patternBuffer.append(String.format("|(%s)", tokenType.pattern));
            }
        }

        Pattern tokenPatterns = Pattern.compile(new String(patternBuffer
                .substring(1)));
        this.matcher = tokenPatterns.matcher(input);
    }

    private Token lex()
    {
        Token next = null;

        // find searches ahead from the previous match, so characters no alternative matches, such
        // as a lone colon or a quote with no closing quote, are passed over without producing a
        // token.
        if (matcher.find())
        {
            if (matcher.group(TokenType.COMMENT.group) != null)
            {
                next = new Token(TokenType.COMMENT,
                        matcher.group(TokenType.COMMENT.group));
            }
            else if (matcher.group(TokenType.WHITE.group) != null)
            {
                next = new Token(TokenType.WHITE,
                        matcher.group(TokenType.WHITE.group));
            }
            else if (matcher.group(TokenType.COMMA.group) != null)
            {
                next = new Token(TokenType.COMMA,
                        matcher.group(TokenType.COMMA.group));
            }
            else if (matcher.group(TokenType.LABEL.group) != null)
            {
                next = new Token(TokenType.LABEL,
                        matcher.group(TokenType.LABEL.group));
            }
            else if (matcher.group(TokenType.STRING.group) != null)
            {
                next = new Token(TokenType.STRING,
                        matcher.group(TokenType.STRING.group));
            }
            else if (matcher.group(TokenType.NUMBER.group) != null)
            {
                next = new Token(TokenType.NUMBER,
                        matcher.group(TokenType.NUMBER.group));
            }
            else if (matcher.group(TokenType.IDENTIFIER.group) != null)
            {
                next = new Token(TokenType.IDENTIFIER,
                        matcher.group(TokenType.IDENTIFIER.group));
            }
            else
            {
                next = new Token(TokenType.EOI, null);
            }
        }
        else
        {
            // EOI
            next = new Token(TokenType.EOI, null);
        }
        // Every call counts, including whitespace, comments and repeated EOI results.
        lexCount++;
        return next;
    }

    private int parseInt(String number)
    {
        int value;
        // Prefixes are tested in this order, so "0x" and "0b" win over the octal case, while "0"
        // alone is decimal. "0b101" gives 5 and "017" gives 15. Integer.parseInt throws
        // NumberFormatException for digits outside the radix or for values beyond int range.
        if (number.startsWith("0x"))
        {
            // hex
            value = Integer.parseInt(number.substring(2), 16);
        }
        else if (number.startsWith("0b"))
        {
            // binary
            value = Integer.parseInt(number.substring(2), 2);
        }
        else if (number.startsWith("0") && number.length() > 1)
        {
            // octal
            value = Integer.parseInt(number.substring(1), 8);
        }
        else
        {
            // decimal
            value = Integer.parseInt(number);
        }
        return value;
    }

    private int lexCount;
    private Matcher matcher;
}
