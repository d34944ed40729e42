/*
 * Serves several unrelated roles, and each method depends on what its constructor stored in lock,
 * queue and draining. The roles are decrypting a biometric result for an error-aware callback,
 * growing a bounding box by a transformed point, running queued tasks one at a time under a
 * monitor, and continuing an authentication request once a result arrives. Each method casts those
 * shared fields to the types its own role expects, so a method called on an instance built for
 * another role may fail with ClassCastException.
 */
package unnamed;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Map;

        public final class AuthCallback implements ResultListener, ErrorCallback {

    public final Object lock;
    public Object queue;
    /**
     * In the queue role this guards drain against re-entry; elsewhere it means report decrypt
     * errors directly, skip perspective division, or is passed on to startRequest.
     */
    public boolean draining;

    /**認証結果の暗号で復号し, 結果またはエラーを渡す */
    @Override
    public void onAuthenticationSucceeded(Object authenticationResult) {
        BiometricPrompt.AuthenticationResult result = (BiometricPrompt.AuthenticationResult) authenticationResult;
        ErrorCallback callback = (ErrorCallback) lock;
        // queue holds the session that supplies the context, the decryptor and the key provider.
        CryptoSession entry = (CryptoSession) queue;
        Context context = entry.context;
        try {
            // 復号に成功したら渡す
            callback.onAuthenticationSucceeded(entry.decryptor.decrypt(context, result.getCryptoObject().getCipher()));
        } catch (Exception error) {
            // フラグが立っていればエラーをそのまま渡す
            if (draining) {
                callback.onError(error);
                return;
            }
            // Without the flag, the failure is reported with the key alias, and this callback is
            // passed along inside an AcknowledgeRequest.
            KeyProvider keyProvider = entry.keyProvider;
            String keyAlias = keyProvider.getKeyAlias();
            ErrorContext content = new ErrorContext(context, keyAlias);
            AcknowledgeRequest signal = new AcknowledgeRequest(8, this);
            entry.reportFailure(content, signal, error, "Biometric key decrypt failed after successful authentication");
        }
    }

    /**渡された座標に合わせて境界ボックスを更新する */
    public final void updateBounds(double x, double y) {
        // lock holds a column-major 4x4 matrix; only indices 0, 1, 3, 4, 5, 7, 12, 13 and 15 are
        // read, because z is taken as 0.
        double[] vertexShader = (double[]) lock;
        boolean invalidated = draining;
        double w = 1.0;
        // When draining is true the point is treated as affine and w stays 1; for the identity
        // matrix raw is 1, so w is 1 as well.
        if (!invalidated) {
            // 透視除算の係数
            double raw = x * vertexShader[3] + y * vertexShader[7] + vertexShader[15];
            w = 1d / raw;
        }
        // 列優先の 4x4 行列で座標を変換する
        double px = (x * vertexShader[0] + y * vertexShader[4] + vertexShader[12]) * w;
        double py = (x * vertexShader[1] + y * vertexShader[5] + vertexShader[13]) * w;

        // queue holds the box as minX, maxX, minY, maxY. Because of the else-if, a new minimum
        // never also sets the maximum, so the box must already hold a point. Example: box {0, 10,
        // 0, 10} and point (12, -3) give maxX 12 and minY -3.
        double[] points = (double[]) queue;
        if (px < points[0]) {
            points[0] = px;
        } else if (px > points[1]) {
            points[1] = px;
        }
        if (py < points[2]) {
            points[2] = py;
        } else if (py > points[3]) {
            points[3] = py;
        }
    }

    /**予約を追加する
     * @see #drain */
    public final void enqueue(QueuedTask task) {
        // The deque is created lazily on the first enqueue, and both creation and add happen under
        // lock, so enqueue and drain share one deque.
        synchronized (lock) {
            ArrayDeque<QueuedTask> tasks = (ArrayDeque<QueuedTask>) queue;
            if (tasks == null) {
                tasks = new ArrayDeque<>();
                queue = tasks;
            }
            tasks.add(task);
        }
    }

    /**キューに入った予約を実行する
     * @see #enqueue */
    public final void drain(TaskArgs args) {
        synchronized (lock) {
            // Only one caller drains at a time; a second or nested call returns at once, and the
            // running loop picks up whatever that call enqueued.
            if (queue == null || draining) {
                return;
            }
            draining = true;
        }
        while (true) {
            QueuedTask task;
            synchronized (lock) {
                // Each task is polled under the lock but run outside it, so a task can enqueue
                // more work without blocking. draining is cleared in the same locked block that
                // finds the deque empty, so a later enqueue waits for the next drain call.
                task = ((ArrayDeque<QueuedTask>) queue).poll();
                if (task == null) {
                    draining = false;
                    return;
                }
            }
            task.run(args);
        }
    }

    /**結果を取り扱う, エラーがなければ要求を続行する
     * @param result 結果
     * @param error エラーまたは null
     * @see AuthError */
    @Override
    public void onResult(AuthResult result, AuthError error) {
        // Here queue is the manager and lock the original request, and draining is forwarded as a
        // flag argument of startRequest.
        AuthManager entry = (AuthManager) queue;
        if (error == null) {
            AuthRequest request = (AuthRequest) lock;
            entry.startRequest(result, (String) request.name, (String) request.description, (ArrayList) request.entries, request.settings, (String) request.reason, (Map) request.params, draining, request.primaryOption, request.secondaryOption);
            return;
        }
        // A non-null error goes to the static handler, and the request is not restarted.
        AuthManager.handleError(entry, error);
    }
    /**エラーの受信後の処理 */
    @Override
    public void onError(Exception exception) {
        ((ErrorCallback) lock).onError(exception);
    }

    public AuthCallback() {
        // Queue role: lock is a fresh monitor, and queue stays null until the first enqueue.
        lock = new Object();
    }
    /**
     * Bounds role: lock is the transform matrix and queue the box to grow.
     */
    public AuthCallback(boolean draining, double[] lock, double[] queue) {
        this.draining = draining;
        this.lock = lock;
        this.queue = queue;
    }
    public AuthCallback(Object queue, Object lock, boolean flag) {
        this.queue = queue;
        this.lock = lock;
        draining = flag;
    }
}
