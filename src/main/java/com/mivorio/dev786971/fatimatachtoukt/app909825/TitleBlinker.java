package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.os.Handler;

/**
 * Runs a runnable every interval ms while running is set. The caller starts the chain by posting
 * task and stops it by removing task and clearing running.
 */
public final class TitleBlinker {
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable task;

    public TitleBlinker(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                if (running)
                    handler.postDelayed(this, interval);
            }
        };
    }
}
