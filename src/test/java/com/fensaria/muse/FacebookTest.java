/*
 * Checks Facebook requests made through Muse. With no signed-in user they answer the failed
 * sign-in error, and after Session.signIn they answer the user or the friend list. Logout then
 * closes the session and drops the access token.
 */
package com.fensaria.muse;

import static org.junit.Assert.*;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.fensaria.muse.internal.MuseInternal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FacebookTest extends MuseTestCase {
    private final GraphUser ann = () -> "Ann";
    private final GraphUser bob = () -> "Bob";

    @Test
    public void meSignsInAndAnswersTheUserAndARefusedSignInIsAnError() {
        initialize();
        final List<String> answers = new ArrayList<String>();
        Muse.IGetFacebookMeCallback answer = (r, e, user) -> answers.add(r + " " + (e != null ? e.getMessage() : user.getName()));
        Muse.getFacebookMe(activity, answer);
        idle();
        // The refused sign-in reaches the callback as error, with the message Facebook Login
        // Failed.
        assertEquals("[error Facebook Login Failed]", answers.toString());

        Session.signIn(ann, Arrays.asList(bob));
        Muse.getFacebookMe(activity, answer);
        idle();
        assertEquals("success Ann", answers.get(1));
        assertNotNull(MuseInternal.getInstance().getFacebookAccessToken());

        MuseInternal.getInstance().logout();
        // Logout leaves the active session in place, in the CLOSED state.
        assertEquals(SessionState.CLOSED, Session.getActiveSession().getState());
        assertNull(MuseInternal.getInstance().getFacebookAccessToken());
    }

    @Test
    public void friendsSignInAndAnswerTheFriends() {
        initialize();
        final List<String> answers = new ArrayList<String>();
        Muse.getFacebookFriends(activity, (r, e, users) -> answers.add(r + " " + (e != null ? e.getMessage() : users.size())));
        idle();
        Session.signIn(ann, Arrays.asList(bob));
        // The second request reads the first friend's name and the third reads the list size, both
        // on the same signed-in session.
        Muse.getFacebookFriends(activity, (r, e, users) -> answers.add(r + " " + users.get(0).getName()));
        idle();
        Muse.getFacebookFriends(activity, (r, e, users) -> answers.add(r + " " + users.size()));
        idle();
        assertEquals("[error Facebook Login Failed, success Bob, success 1]", answers.toString());
    }
}
