// Stand-in for the Facebook SDK's session states (not served).
package com.facebook;

public enum SessionState {
	CREATED, OPENED
}
