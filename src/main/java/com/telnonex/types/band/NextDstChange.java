/*
 * Describes the next daylight-saving change as an epoch value, the GMT offset that follows and
 * whether DST then applies. The no-argument constructor and clear() set tEpoch 1, offset 0 and
 * false, the state ok() rejects; the copy constructor and equals copy or compare all three public
 * fields.
 */
package com.telnonex.types.band;

public class NextDstChange {
	
	public NextDstChange() { clear(); }
	public NextDstChange(int tEpoch, int gmtOffset, boolean willBeDst) { this.tEpoch = tEpoch; this.gmtOffset = gmtOffset; this.willBeDst = willBeDst; }
	public NextDstChange(NextDstChange rhs) { this.tEpoch = rhs.tEpoch; this.gmtOffset = rhs.gmtOffset; this.willBeDst = rhs.willBeDst; }

	// tEpoch == 1 marks a cleared (unset) change
	public boolean ok() { return tEpoch != 1; }
	public void clear() { tEpoch = 1; gmtOffset = 0; willBeDst = false; }

    /** Is this NextDstChange exactly equal to the 'rhs'? */
    public boolean equals(NextDstChange rhs) { return      tEpoch == rhs.tEpoch
                                                        && gmtOffset == rhs.gmtOffset
                                                        && willBeDst == rhs.willBeDst;}

    public int tEpoch;
	public int gmtOffset;
	public boolean willBeDst;
}
