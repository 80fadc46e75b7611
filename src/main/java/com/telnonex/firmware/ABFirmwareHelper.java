/*
 * Loads firmware from files in two forms and reports each outcome as an ABError code rather than
 * by throwing. A plain text image is tokenized by InputLexer and turned into address-tagged chunks
 * and comment lines for one ABFirmware. An .mxu package is read whole, RC4-decrypted, gunzipped
 * and untarred, and must hold exactly two entries. Each entry is either a metadata file, given to
 * MetaFileParser, or a text image parsed the same way. The results go into an ABFirmwarePackage,
 * either as content items sorted out by finalizeContentItems or directly as the application or RAM
 * BSL. On any failure after unpacking, the package is cleared.
 */
package com.telnonex.firmware;

import com.telnonex.firmware.InputLexer.ETok;
import com.telnonex.firmware.metafile.MetaFile;
import com.telnonex.firmware.metafile.MetaFileParser;
import com.telnonex.support.DataUtils;
import com.telnonex.support.Logger;
import com.telnonex.support.lang.OutParam;
import com.telnonex.synchromesh.ABError;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.xeustechnologies.jtar.TarEntry;
import org.xeustechnologies.jtar.TarInputStream;

public class ABFirmwareHelper {
	private static final Logger log = Logger.getLogger(ABFirmwareHelper.class);

	/**
	 * Caps how many bytes each read of a tar entry may request.
	 */
	private static final int MAX_OUT_TAR_SIZE = 360*1024;
    
	// Obscured RC4 key: each key byte is the xor of two adjacent entries.
	private static final byte byObscuredKey[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	/**
	 * Decodes the whole package into a throwaway object; true only when decoding returns NOERR and
	 * the result is complete.
	 */
	public boolean validPackageFile(String szFilename)
	{
		boolean is_valid = false;
		
		ABFirmwarePackage gTemp = new ABFirmwarePackage();
		ABError rc = fileToPackage(szFilename, gTemp);
		if ((rc == ABError.NOERR) && gTemp.isComplete())
		{
			is_valid = true;
		}
		
		return is_valid;
	}
	
	/**
	 * Text is read with an extra trailing zero byte; gOutFirmware is changed only when parsing
	 * succeeds, so on failure it keeps its earlier contents.
	 */
	public ABError fileToFirmware(String szFilename, ABFirmware gOutFirmware)
	{
		OutParam<String> outString = new OutParam<String>();
		ABError rc = file_to_ram_string(szFilename, outString);
		if (rc == ABError.NOERR)
		{
			ArrayList<String> vecComments = new ArrayList<String>();
			ArrayList<FWChunk> vecChunks  = new ArrayList<FWChunk>();

			rc = parse_ascii_ti_file_in_ram_to_chunks(
					outString.get(),
					(ArrayList<FWChunk>) vecChunks,
					(ArrayList<String>) vecComments);

			if (rc == ABError.NOERR)
			{
				gOutFirmware.setChunks(vecChunks);
				gOutFirmware.setComments(vecComments);
			}
		}
		return rc;
	}
	
	/**
	 * Decrypts and unpacks an .mxu image held in memory into the given package.
	 */
	public ABError mxuRamToPackage(byte input[], ABFirmwarePackage outPkg)
	{
		ABError rc = ABError.NOERR;
        
		// Recover the RC4 key and decrypt the input
		byte byKey[] = new byte[16];
		// Walks down from 16 to 1, setting key[i-1] from table entries i and i-1, so entries 0
		// through 16 are all read and the table must be one longer than the key.
		for (int i = byKey.length; i > 0; i--)
		{
			byKey[i-1] = (byte)(byObscuredKey[i] ^ byObscuredKey[i-1]);
		}

		RC4 decryptor = new RC4(byKey);
        byte []decryptedBuffer = decryptor.decrypt(input);
		// Only the local key copy is wiped; the RC4 instance was built from it before the wipe.
		Arrays.fill(byKey, (byte)0); // wipe key

		// Sized for the two entries a valid package must contain.
		ArrayList<byte[]> vecPlainBytes = new ArrayList<byte[]>(2);
		int metaIndex = -1;
		
		try 
		{
			// Wrap the decrypted buffer in a Gzip Input Stream
            GZIPInputStream unzipper = new GZIPInputStream(new ByteArrayInputStream(decryptedBuffer));
            
			// Wrap the gzip stream in a tar input stream
			TarInputStream tis = new TarInputStream(unzipper);
			
			// Iterate the files inside the tar stream
            TarEntry entry;
            int fileIndex = 0;
            while((entry = tis.getNextEntry()) != null)
            {
               long length = entry.getSize();
               // Buffer size comes from the size recorded in the tar header for this entry.
               byte rawbytes[] = new byte[(int)length];
                
               int amountReadTotal = 0;
               int amountReadPart = 0;
               // Stops when read returns 0 or -1 or when the whole entry is in; a short total is
               // caught just below.
               do 
               {
                   amountReadPart = tis.read(rawbytes, amountReadTotal, MAX_OUT_TAR_SIZE - amountReadTotal);
                   if (amountReadPart > 0)
                   {
                	   amountReadTotal += amountReadPart;
                   }
               } while ((amountReadPart > 0) && (amountReadTotal < length));
               
               if (amountReadTotal != length)
               {
            	   // Failed to read the full file.?
            	   log.error("mxuRamToPackage failed to unzip, amountRead = %d, expected %d", amountReadTotal, length);
            	   rc = ABError.IOERR;
            	   // Early returns like this one skip the clear() at the end, so outPkg is left as
            	   // it was.
            	   return rc;
               }
               
               // This is the META.TXT file
      		   if(entry.getName().equalsIgnoreCase("META.TXT"))
      		   {
      			   // The name is compared ignoring case; if several entries match, the last one's
      			   // index is kept.
      			   metaIndex = fileIndex;
      		   }
      		   
               // Add this buffer to the list of plain text buffers
               vecPlainBytes.add(rawbytes);
               fileIndex += 1;
            }

            // Close the tar input stream
            tis.close();
		} 
		catch (IOException e) 
		{
			log.error("mxuRamToPackage failed to unzip due to:", e);
			rc = ABError.IOERR;
			return rc;
		}
		
		//
		// Got plain text part
		//
		
		ABFirmware gTemp = null;
		boolean hasMeta = false;
		
		// Process the plain text buffers.
		if (rc == ABError.NOERR)
		{
			// Exactly two entries are required; any other count returns FILE_NOT_FOUND at once.
			if (vecPlainBytes.size() != 2)
			{
				log.error("mxuRamToPackage failed because got %d files in tar", vecPlainBytes.size());
				rc = ABError.FILE_NOT_FOUND;
				return rc;
			}
			else
			{
				// Decided before the loop, so the image entry is stored as a content item even
				// when it comes before the metadata entry.
				if(metaIndex != -1)
				{
					hasMeta = true;
				}

                for (int i = 0; i < vecPlainBytes.size(); i++)
                {
                    byte bytes[] = vecPlainBytes.get(i);
                    // Decoded with the platform default charset.
                    String str = new String(bytes);
                    // If this is the meta file, we parse and set it into the package.
                    if(metaIndex == i){
                        try {
                            MetaFileParser parser = new MetaFileParser();
                            MetaFile mf = parser.parse(str);
                            outPkg.setMetaFile(mf);
                        } catch(ParseException pe) {
                            log.error("Metadata parse error: '%s'", pe.getMessage());
                            rc = ABError.PARSE_ERROR;
                            // Leaving the loop with PARSE_ERROR leads to the clear() below.
                            break;
                        }
                    }
                    else
                    {	// First attempt to see if this is an App or a RAM BSL
                        String szFile =  str;
                        gTemp = new ABFirmware();

                        ArrayList<String> vecComments = new ArrayList<String>();
                        ArrayList<FWChunk> vecChunks  = new ArrayList<FWChunk>();

                        rc = parse_ascii_ti_file_in_ram_to_chunks(
                            szFile,
                            (ArrayList<FWChunk>) vecChunks,
                            (ArrayList<String>) vecComments);

                        if (rc == ABError.NOERR)
                        {
                            gTemp.setChunks(vecChunks);
                            gTemp.setComments(vecComments);

                            // With metadata, the image's role is settled later by
                            // finalizeContentItems from its own keys.
                            if(hasMeta)
                            {
                                outPkg.setContentItem(gTemp);
                            }else{
                                // Without metadata, role comes from the image's keys; APP_VER is
                                // checked first, so an image with both keys counts as the
                                // application.
                                if (gTemp.isApplication())
                                {
                                    outPkg.setApplication(gTemp);
                                }
                                else if (gTemp.isRamBsl())
                                {
                                    outPkg.setRamBsl(gTemp);
                                }
                                else
                                {	// This should not happen?
                                    // Reached when the image has neither APP_VER nor BSL.
                                    rc = ABError.NOT_FOUND;
                                    log.error("" + rc + " error while unpacking .mxu. Bad firmware, missing key.");
                                    break;
                                }
                            }
                        }
                    }
                }
			}
		}
		
		//
		// Move the firmwares to the package, straightening things out
		//
		
		if(hasMeta)
		{
			outPkg.finalizeContentItems();
		}
		
		// Runs even after an error, and can turn an otherwise successful decode into
		// DFU_FP_PACKAGE_INCOMPLETE.
		if (outPkg.isNotComplete())
		{
			rc = ABError.DFU_FP_PACKAGE_INCOMPLETE;
		}
				
		// If it went awry, clear the package result
		if (rc != ABError.NOERR)
		{
			outPkg.clear();
		}
		
		return rc;
	}
	
	
	public ABError fileToPackage(String szFilename, ABFirmwarePackage outGroup)
	{
		OutParam<byte[]> pby = new OutParam<byte[]>();
		ABError rc = file_to_ram(szFilename, pby);
		if (rc == ABError.NOERR)
		{
			// Only the raw bytes are passed on, with no trailing zero byte.
			rc = mxuRamToPackage(pby.get(), outGroup);
		}
		
		return rc;
	}

	private ABError file_to_ram(String szFilename, OutParam<byte[]> outBytes)
	{
		return file_to_ram_worker(szFilename, outBytes, false);
	}
	
	private ABError file_to_ram_string(String szFilename, OutParam<String> outString)
	{
		OutParam<byte[]> bytes = new OutParam<byte[]>();
		ABError rc = file_to_ram_worker(szFilename, bytes, true);
		if (rc == ABError.NOERR)
		{
			// The trailing zero byte added by the worker becomes a final character of the string.
			outString.set(new String(bytes.get()));
		}
		return rc;

	}
    
	/**
	 * Reads the whole file into outBytes.
	 * 
	 * With makeString = true the data gets a trailing zero byte.
	 * 
	 * @param filename file to read
	 * @return NOERR on success, IOERR on a short read, FILE_NOT_FOUND on an I/O error
	 */
	private ABError file_to_ram_worker(String filename, OutParam<byte[]> outBytes, boolean makeString)
	{
		ABError rc;
		InputStream fileIn = null;
		try
		{
			File file = new File(filename);
			
			// The cast to int truncates lengths beyond the int range; a missing file reports
			// length 0, and the stream constructor then throws, giving FILE_NOT_FOUND.
			int size = (int)file.length();
			int allocSize = makeString ? size+1 : size;
			byte bytes[] = new byte[allocSize];
            
			fileIn = new BufferedInputStream(new FileInputStream(file));
			// One read call only; any count other than size is reported as IOERR. An empty file
			// reads 0 bytes and succeeds.
			int amountRead = fileIn.read(bytes, 0, size);
			if (amountRead != size)
			{
				log.error("Read expected %d bytes but got %d", size, amountRead);
				rc = ABError.IOERR;
			}
			else
			{
				if (makeString)
				{
					// null terminate
					bytes[size] = 0;
				}

				outBytes.set(bytes);
				rc = ABError.NOERR;
			}
		} 
		catch (IOException e)
		{
			// Any IOException, including one raised while reading, is reported as FILE_NOT_FOUND.
			rc = ABError.FILE_NOT_FOUND;
		} 
		finally
		{
			if (fileIn != null)
			{
				try {
					// Errors from close are ignored so they cannot replace the result already
					// chosen.
					fileIn.close();
				} catch (IOException e) {}
			}
		}

		return rc;
	}

	/**
	 * Walks the tokens in one pass. COMMENT lexemes go to outComments. AT followed by a NUMBER
	 * flushes the pending bytes as a chunk and starts a new chunk at that address. Each later
	 * NUMBER is one data byte at addr, which then advances. Bytes at 0xfffe and 0xffff go to a
	 * separate reset-vector list that becomes the last chunk. After QUIT, any AT or data byte is
	 * an error.
	 */
	private ABError parse_ascii_ti_file_in_ram_to_chunks(
			String inData,
			ArrayList<FWChunk> outChunks,
			ArrayList<String> outComments)
	{
		ABError rc;

		int addr = 0;
		int chunkBaseAddr = 0;
		boolean quit = false;

		ArrayList<Byte> vecCurrentBytes = new ArrayList<Byte>();
		ArrayList<Byte> vecResetVector = new ArrayList<Byte>();

		InputLexer input = new InputLexer(inData);
		
		ETok tok = input.nextToken();

		while ((tok != ETok.EOI) && (tok != ETok.ERROR))
		{
			switch (tok)
			{
				default:
					break;
				case QUIT:
					quit = true;
					tok = input.nextToken();
					break;

				case COMMENT:
					outComments.add(new String(input.lexeme()));
					tok = input.nextToken();
					break;

				case AT:
					if (quit)
					{
						tok = ETok.ERROR;
					}
					else
					{
						if (vecCurrentBytes.size() != 0)
						{
                            byte byteArray[] = DataUtils.unbox(vecCurrentBytes);
							FWChunk chunk = new FWChunk(chunkBaseAddr,
											 byteArray);
							outChunks.add(chunk);
							vecCurrentBytes.clear();
						}
					}

					tok = input.nextToken();
					if (tok != ETok.NUMBER)
					{
						tok = ETok.ERROR;
					}
					else
					{
						// addr is the address of the next data byte; chunkBaseAddr is where the
						// open chunk starts.
						addr = chunkBaseAddr = input.value();
						tok = input.nextToken();
					}
					break;

				case NUMBER:
					// A data byte before any AT, or inside a chunk that starts at address 0, is a
					// syntax error.
					if (quit || (chunkBaseAddr == 0))
					{
						tok = ETok.ERROR;
					}
					else
					{
						// Example: "@FFFC" and four bytes. The first two fill a chunk at 0xFFFC,
						// which is committed on reaching 0xFFFE. The next two go to the reset
						// vector. Any further bytes start a new chunk at 0x10000.
						if ((addr == 0xfffe) || (addr == 0xffff))
						{
							// collect the reset vector bytes separately
							vecResetVector.add(input.byteValue());

							if (addr == 0xfffe)
							{
								// commit the current chunk, if there is anything in it
								if (vecCurrentBytes.size() != 0)
								{
                                    byte byteArray[] = DataUtils.unbox(vecCurrentBytes);
									FWChunk chunk = new FWChunk(chunkBaseAddr, byteArray);
									outChunks.add(chunk);
									vecCurrentBytes.clear();
								}
								addr++;
							}
							else
							{
								// past the reset vector; start a new chunk at 0x10000
								addr = chunkBaseAddr = 0x10000;
							}
						}
						else
						{
							// Just collecting the bytes that make up the chunk
							vecCurrentBytes.add(input.byteValue());
							addr++;
						}
						tok = input.nextToken();
					}
					break;
			}
		}

		// An ERROR token, from the lexer or set above, gives SYNTAX_ERR; outChunks and outComments
		// may already hold entries added before it.
		if (tok != ETok.EOI)
		{
			rc = ABError.SYNTAX_ERR;
		}
		else
		{
			// Kick out what we have so far
			if ((chunkBaseAddr != 0) && (vecCurrentBytes.size() != 0))
			{
                byte byteArray[] = DataUtils.unbox(vecCurrentBytes);
				FWChunk chunk = new FWChunk(chunkBaseAddr, byteArray);
				outChunks.add(chunk);
			}

			// Append the reset vector as the last chunk
			if (vecResetVector.size() != 0)
			{
                byte byteArray[] = DataUtils.unbox(vecResetVector);
				FWChunk chunk = new FWChunk(0xfffe, byteArray);
				outChunks.add(chunk);
			}

			rc = ABError.NOERR;
		}

		return rc;
	}
}
