/*
 * Move tips always use the general trigger and keep their viewed-tip preferences under the
 * TIP_MOVE prefix.
 */
package com.telnonex.coach.tips;

public abstract class FPAbstractMoveTips extends FPTips {

	public FPAbstractMoveTips(String tipsFilename) {
		super(tipsFilename);
	}

	@Override
	protected Trigger getTrigger() {
		return Trigger.general;
	}

	@Override
	protected String getPrefix() {
		return "TIP_MOVE";
	}
}
