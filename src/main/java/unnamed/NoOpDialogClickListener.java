package unnamed;

import android.content.DialogInterface;

import java.nio.charset.Charset;

public final class NoOpDialogClickListener implements DialogInterface.OnClickListener {
    public NoOpDialogClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Charset charset = CryptoSession.CHARSET;
    }
}
