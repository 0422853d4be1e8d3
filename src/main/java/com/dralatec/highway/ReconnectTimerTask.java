package com.dralatec.highway;

import java.util.TimerTask;

/** Connects again once the timer that GrowHighway scheduled fires. */
class ReconnectTimerTask extends TimerTask {

    private final GrowHighway highway;

    ReconnectTimerTask(GrowHighway highway) {
        this.highway = highway;
    }

    @Override
    public void run() {
        highway.connect();
    }
}
