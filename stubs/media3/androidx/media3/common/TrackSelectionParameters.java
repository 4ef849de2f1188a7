// Stand-in for androidx.media3 (the library is not served by the registries here): only what the app calls.
package androidx.media3.common;

import java.util.HashSet;
import java.util.Set;

public final class TrackSelectionParameters {
    public final Set<Integer> disabledTrackTypes;
    public final int maxVideoWidth;
    public final int maxVideoHeight;

    private TrackSelectionParameters(Set<Integer> disabled, int maxVideoWidth, int maxVideoHeight) {
        this.disabledTrackTypes = disabled;
        this.maxVideoWidth = maxVideoWidth;
        this.maxVideoHeight = maxVideoHeight;
    }

    public static final TrackSelectionParameters DEFAULT =
            new TrackSelectionParameters(new HashSet<>(), Integer.MAX_VALUE, Integer.MAX_VALUE);

    public Builder buildUpon() { return new Builder(this); }

    public static final class Builder {
        private final Set<Integer> disabled;
        private int maxW, maxH;

        private Builder(TrackSelectionParameters p) {
            disabled = new HashSet<>(p.disabledTrackTypes);
            maxW = p.maxVideoWidth;
            maxH = p.maxVideoHeight;
        }

        public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
            if (disabled) this.disabled.add(trackType); else this.disabled.remove(trackType);
            return this;
        }

        public Builder setMaxVideoSize(int maxVideoWidth, int maxVideoHeight) {
            maxW = maxVideoWidth;
            maxH = maxVideoHeight;
            return this;
        }

        /**
         * The result shares this builder's set, so later setTrackTypeDisabled calls change it;
         * media3 copies it into an immutable set.
         */
        public TrackSelectionParameters build() { return new TrackSelectionParameters(disabled, maxW, maxH); }
    }
}
