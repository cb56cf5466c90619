// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): a user of the social graph.
package com.facebook.model;

public interface GraphUser {
	String getName();
}
