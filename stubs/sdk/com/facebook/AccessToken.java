// Stand-in for the Facebook SDK's AccessToken: the token a log-in grants, naming the signed-in user and the
// permissions granted.
package com.facebook;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

    private final String _token;
    private final String _userId;
    private final Set<String> _permissions;

    public AccessToken(String token, String userId, Collection<String> permissions) {
        _token = token;
        _userId = userId;
        _permissions = new HashSet<>(permissions);
    }

    String getUserId() {
        return _userId;
    }

    boolean hasPermission(String permission) {
        return _permissions.contains(permission);
    }

    @Override
    public String toString() {
        return "AccessToken{user=" + _userId + ", token=" + _token + ", permissions=" + _permissions + "}";
    }
}
