/*
 * Binds to the Google Play services sign-in service and prepares the GoogleSignInOptions it will
 * use. The constructor copies any given options into a builder and gives the builder a new log
 * session id. It then adds the client's required scopes, adjusts the scope set and builds fresh
 * options from the result. The overriding methods supply the service descriptor, the start action
 * and the binder wrapping.
 */
package unnamed;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class SignInClient extends com.google.android.gms.common.internal.a {
    public final com.google.android.gms.auth.api.signin.GoogleSignInOptions signInOptions;

    public SignInClient(Context context, Looper looper, ApiClientSettings clientSettings, GoogleSignInOptions googleSignInOptions, ConnectionListener callbacks, ConnectionListener connectionListener) {
        super(context, looper, 91, clientSettings, callbacks, connectionListener, 0);
        SignInOptionsBuilder signInOptionsBuilder;
        // requiredScopes must be a non-null Set; its scopes are merged into the builder's set
        // below.
        Set scopes = (Set) clientSettings.requiredScopes;
        // Without options, the builder starts from empty scopes and extensions.
        if (googleSignInOptions != null) {
            signInOptionsBuilder = new SignInOptionsBuilder();
            signInOptionsBuilder.scopes = new HashSet();
            signInOptionsBuilder.extensions = new HashMap();
            signInOptionsBuilder.scopes = new HashSet(googleSignInOptions.l);
            signInOptionsBuilder.serverAuthCodeRequested = googleSignInOptions.o;
            signInOptionsBuilder.forceCodeForRefreshToken = googleSignInOptions.p;
            signInOptionsBuilder.idTokenRequested = googleSignInOptions.n;
            signInOptionsBuilder.serverClientId = googleSignInOptions.q;
            signInOptionsBuilder.account = googleSignInOptions.m;
            signInOptionsBuilder.hostedDomain = googleSignInOptions.r;
            signInOptionsBuilder.extensions = com.google.android.gms.auth.api.signin.GoogleSignInOptions.c(googleSignInOptions.s);
            signInOptionsBuilder.logSessionId = googleSignInOptions.t;
        } else {
            signInOptionsBuilder = new SignInOptionsBuilder();
            signInOptionsBuilder.scopes = new HashSet();
            signInOptionsBuilder.extensions = new HashMap();
        }
        // A new log session id is always assigned, replacing any copied from the given options.
        signInOptionsBuilder.logSessionId = SignInDefaults.newLogSessionId();
        if (!scopes.isEmpty()) {
            Iterator it = scopes.iterator();
            while (it.hasNext()) {
                Scope scope = (Scope) it.next();
                // extraScopes is empty, so only the single scope is added; in a HashSet, a scope
                // already present is not added twice.
                Scope[] extraScopes = new Scope[0];
                HashSet mutableScopes = signInOptionsBuilder.scopes;
                mutableScopes.add(scope);
                mutableScopes.addAll(Arrays.asList(extraScopes));
            }
        }
        HashSet allScopes = signInOptionsBuilder.scopes;
        // When the set holds GoogleSignInOptions.x, the scope in GoogleSignInOptions.w is dropped.
        if (allScopes.contains(com.google.android.gms.auth.api.signin.GoogleSignInOptions.x)) {
            Scope emailScope = com.google.android.gms.auth.api.signin.GoogleSignInOptions.w;
            if (allScopes.contains(emailScope)) {
                allScopes.remove(emailScope);
            }
        }
        // With idTokenRequested, GoogleSignInOptions.v is added when no account is set or the set
        // already holds scopes.
        if (signInOptionsBuilder.idTokenRequested && (signInOptionsBuilder.account == null || !allScopes.isEmpty())) {
            allScopes.add(com.google.android.gms.auth.api.signin.GoogleSignInOptions.v);
        }
        // Scopes are copied into an ArrayList from the HashSet, so their order follows hash
        // iteration, not insertion.
        this.signInOptions = new com.google.android.gms.auth.api.signin.GoogleSignInOptions(3, new ArrayList(allScopes), signInOptionsBuilder.account, signInOptionsBuilder.idTokenRequested, signInOptionsBuilder.serverAuthCodeRequested, signInOptionsBuilder.forceCodeForRefreshToken, signInOptionsBuilder.serverClientId, signInOptionsBuilder.hostedDomain, signInOptionsBuilder.extensions, signInOptionsBuilder.logSessionId);
    }

    @Override
    public final int e() {
        return 12451000;
    }

    /**
     * Returns null for a null binder, reuses the local interface when it is already a
     * SignInServiceProxy, and otherwise wraps the binder in a new proxy for the ISignInService
     * descriptor.
     */
    @Override
    public final IInterface m(IBinder service) {
        if (service == null) {
            return null;
        }
        IInterface localInterface = service.queryLocalInterface("com.google.android.gms.auth.api.signin.internal.ISignInService");
        return localInterface instanceof SignInServiceProxy ? (SignInServiceProxy) localInterface : new SignInServiceProxy(service, "com.google.android.gms.auth.api.signin.internal.ISignInService", 1);
    }

    /**
     * This descriptor must match the one queried in m.
     */
    @Override
    public final String r() {
        return "com.google.android.gms.auth.api.signin.internal.ISignInService";
    }

    @Override
    public final String s() {
        return "com.google.android.gms.auth.api.signin.service.START";
    }
}
