// Stand-in for BoxAuthentication of the Box Android content SDK (not served by any registry): the
// listener that a session reports sign-in events to, and the token it hands over.
package com.box.androidsdk.content.auth;

public class BoxAuthentication {

    public interface AuthListener {
        void onRefreshed(BoxAuthenticationInfo info);

        void onAuthCreated(BoxAuthenticationInfo info);

        void onAuthFailure(BoxAuthenticationInfo info, Exception ex);

        void onLoggedOut(BoxAuthenticationInfo info, Exception ex);
    }

    public static class BoxAuthenticationInfo {
        private final String accessToken;

        public BoxAuthenticationInfo(String accessToken) {
            this.accessToken = accessToken;
        }

        public String accessToken() {
            return accessToken;
        }
    }
}
