package de.evlator.net.http;

/**
 * States of an HTTP download task, from Pending through Loading and Processing to Done or one of
 * the Failure states.
 */
public enum HttpClientTaskState {
	Pending,
	Loading,
	Processing,
	Done,
	FailureNetworkDown,
	FailureNonOkStatusCodeReceived,
	FailureUnknown,
	FailureProcessing;

	/**
	 * True for the four Failure states, false for Pending, Loading, Processing and Done.
	 */
	public boolean isFailure() {
		switch (this) {
		case FailureNetworkDown:
		case FailureNonOkStatusCodeReceived:
		case FailureUnknown:
		case FailureProcessing:
			return true;
		default:
			return false;
		}
	}
}
