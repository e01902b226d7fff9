/*
 * Stand-in for the survey service's entry point (the survey SDK is not served): initWith takes the
 * parameters and shows nothing, since no survey service is reachable.
 */
package com.pollfish.main;

import android.app.Activity;

import com.pollfish.constants.Position;

public class PollFish {
    public static void initWith(Activity activity, Params params) {
    }

    public static class Params {
        private Params() {
        }
    }

    public static class ParamsBuilder {
        public ParamsBuilder(String apiKey) {
        }

        public ParamsBuilder indicatorPadding(int padding) {
            return this;
        }

        public ParamsBuilder indicatorPosition(Position position) {
            return this;
        }

        public ParamsBuilder customMode(boolean customMode) {
            return this;
        }

        public ParamsBuilder releaseMode(boolean releaseMode) {
            return this;
        }

        public Params build() {
            return new Params();
        }
    }
}
