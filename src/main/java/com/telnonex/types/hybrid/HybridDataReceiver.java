/*
 * Single-method callback through which HybridData snapshots reach a consumer.
 */
package com.telnonex.types.hybrid;

public interface HybridDataReceiver 
{
	public void hybridDataUpdate(HybridData update);
}
