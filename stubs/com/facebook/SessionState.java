// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): the states of a Session.
package com.facebook;

public enum SessionState {
	CREATED,
	OPENING,
	OPENED,
	CLOSED_LOGIN_FAILED,
	CLOSED
}
