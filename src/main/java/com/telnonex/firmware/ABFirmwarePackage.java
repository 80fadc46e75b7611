/*
 * Gathers the firmware images of one package and answers whether the set is complete. With a
 * usable metadata file, images are content items matched by their CONTENT_NAME value against the
 * metadata's content IDs. Without one, images fill two roles, application and RAM BSL, tracked as
 * indexes into arrayFw. finalizeContentItems bridges the two by setting those indexes from each
 * image's own keys. Key lookups search the images in list order and use the first one that has the
 * key.
 */
package com.telnonex.firmware;

import com.telnonex.firmware.metafile.MetaFile;
import com.telnonex.synchromesh.ABError;
import com.telnonex.synchromesh.ABException;

import java.util.ArrayList;
import java.util.List;

public class ABFirmwarePackage {

    private MetaFile metaFile;
	private ArrayList<ABFirmware> arrayFw;
	
	/**
	 * -1 means the role is unset; the getters then return a new empty ABFirmware instead of null.
	 */
	private int indexRamBsl = -1;
	private int indexApp = -1;
	
	public ABFirmwarePackage()
	{
		arrayFw = new ArrayList<ABFirmware>();
	}
	
	public void clear()
	{
		indexRamBsl = -1;
		indexApp = -1;
		arrayFw.clear();
        // The metadata object is cleared in place, not dropped, so the reference survives clear().
        if(metaFile != null){ metaFile.clear(); }
	}
	
	public int size()
	{
		return arrayFw.size();
	}
	
	public boolean isComplete()
	{
		boolean ret = false;
        /**
         * If we have a meta file then we must ask the meta file
         * if it is complete with respect to the contained firmware.
         */
        if(metaFile != null && metaFile.ok())
        {
            /**
             * Ask the meta file about the content IDs
             * and then make sure that each is represented in the list of items in the arrayFw
             * When we find a failure we can stop searching.
             */
            ret = true;
            // Every content ID must match some image's CONTENT_NAME; an empty ID list yields true.
            // Example: IDs a and b with only image a gives false at b.
            List<String> v = metaFile.contentIDs();
            for(String s : v)
            {
                boolean found = false;
                for(ABFirmware a: arrayFw)
                {
                    // An image without CONTENT_NAME gives null here, which never equals an ID.
                    String name = a.getStringValueForKey("CONTENT_NAME");
                    if(s.equals(name))
                    {
                        found = true;
                        break;
                    }
                }
                if(!found){ 
                        ret= false;
                        break;
                }
            }
        }
        else
        {
            /**
             * It is not complete in the case that we are missing any.
             * If we are missing all of them we will get false
             */
            if (getApplication().notEmpty())
            {
                // A missing HW_VER reads as -1, so it falls to the branch that needs no RAM BSL; a
                // non-numeric value throws NumberFormatException.
                int hwVersion = getApplication().getNumericValueForKey("HW_VER");
                // Hardware versions 0 and 6 are complete only when a non-empty RAM BSL is also
                // present.
                if ((hwVersion == 0) || (hwVersion == 6))
                {
                    ret = getRamBsl().notEmpty();
                }
                else
                {	// Other hardware versions need no RAM BSL; the
                    // application alone is complete.
                    ret = true;
                }
            }
        }
        return ret;
	}
	
	public boolean isNotComplete()
	{
		return !isComplete();
	}
	
	public boolean empty()
	{
		boolean empty = true;
		// True for an empty list or when every image is empty; one non-empty image makes it false
		// for good.
		for (ABFirmware igFw : arrayFw)
		{
			if (empty && igFw.empty())
			{
				empty = true;
			}
			else
			{
				empty = false;
			}
		}
		return empty;
	}
	
	public boolean notEmpty()
	{
		return !empty();
	}
	
    public void setContentItem(ABFirmware in){
        // Appends without setting any role index; finalizeContentItems assigns roles afterwards.
        arrayFw.add(in);
    }

    /**
     * For use with Meta File packages - to get the firmware binary corresponding to 
     * content Item #contentItemName
     */
    public ABFirmware firmwareByContentItemName(String contentItemName) throws ABException
    {
        ABFirmware ret = null;
        // A null name returns null without throwing; any other name that matches no image throws.
        if(contentItemName != null){
            for(ABFirmware fw: arrayFw)
            {
                String s = fw.getStringValueForKey("CONTENT_NAME");
                if(contentItemName.equals(s))
                {
                    ret = fw;
                    break;
                }
            }
            if(ret == null) { throw new ABException(ABError.DFU_FP_PACKAGE_INCOMPLETE); }
        }
        return ret;
    }

    public void finalizeContentItems()
    {
        // Later matches overwrite earlier ones, and APP_VER is tested first; indexes with no match
        // keep their previous values.
        for(int ii = 0; ii < arrayFw.size(); ++ii)
        {
            ABFirmware fw = arrayFw.get(ii);
            if(fw.isApplication())
            {
                indexApp = ii;
            }
            else if(fw.isRamBsl())
            {
                indexRamBsl = ii;
            }
        }
    }

	public void setApplication(ABFirmware in)
	{
		// The first call appends and records the index; later calls replace that slot, padding
		// with empty images if the list is now too short.
		if (indexApp == -1)
		{
			indexApp = arrayFw.size();
			arrayFw.add(in);
		}
		else
		{
			ensureFwSlots(indexApp);
			arrayFw.set(indexApp, in);
		}
	}
	
	public void setRamBsl(ABFirmware in)
	{
		if (indexRamBsl == -1)
		{
			indexRamBsl = arrayFw.size();
			arrayFw.add(in);
		}
		else
		{
			ensureFwSlots(indexRamBsl);
			arrayFw.set(indexRamBsl, in);
		}
	}
	
	public ABFirmware getApplication()
	{
		// A new instance on each call when unset, so changes made to it are not kept.
		return (indexApp == -1) ? new ABFirmware() : arrayFw.get(indexApp);
	}
	
	public ABFirmware getRamBsl()
	{
		return (indexRamBsl == -1) ? new ABFirmware() : arrayFw.get(indexRamBsl);
	}
	
	// Shortcuts into the firmware
	public String getStringValueForKey(String szKey)
	{
		String ret;
		ABFirmware gFw = fwWithKey(szKey);
		if (gFw != null)
		{
			ret = gFw.getStringValueForKey(szKey);
		}
		else
		{
			// An unknown key gives an empty string here, where ABFirmware gives null.
			ret = new String();
		}
		return ret;
	}
	
	public int getNumericValueForKey(String szKey)
	{
		int ret;
		ABFirmware gFw = fwWithKey(szKey);
		if (gFw != null)
		{
			ret = gFw.getNumericValueForKey(szKey);
		}
		else
		{
			// An unknown key gives 0 here, where ABFirmware gives -1.
			ret = 0;
		}
		return ret;
	}
	
	public boolean hasKey(String szKey)
	{
		ABFirmware gFw = fwWithKey(szKey);
		return (gFw != null);
	}
		
    void setMetaFile(MetaFile mf)
    {
        this.metaFile = mf;
    }

    public MetaFile getMetaFile()
    {
        return metaFile;
    }

    public boolean hasMeta()
    {
        // False when there is no metadata or it reports not ok.
        return null != metaFile ? metaFile.ok() : false;
    }

    public String firmwareVersion(){
        String ret;
        if(hasMeta())
        {
            ret = getMetaFile().firmwareVersion();
        }else{
            // Null when the application lacks APP_VER, including when no application is set.
            ret = getApplication().getStringValueForKey("APP_VER");
        }
        return ret;
    }

	/********************************************************************************************
	 **               P r i v a t e                                                            **
	 ********************************************************************************************/
	// Figure out which component to query for a key
	private ABFirmware fwWithKey(String szKey)
	{
		// A null key skips the search and finds nothing.
		if (szKey != null)
		{
			for (ABFirmware iterator : arrayFw)
			{
				ABFirmware gFw = iterator;
				if (gFw.hasKey(szKey))
				{
					return gFw;
				}
			}
		}
		return null;
	}
	
	private void ensureFwSlots(int slot)
	{
		// Example: slot 3 with 1 image adds 3 empty images, giving size 4, so set(3) is valid.
		while (slot >= arrayFw.size())
		{
			arrayFw.add(new ABFirmware());
		}
	}
}
