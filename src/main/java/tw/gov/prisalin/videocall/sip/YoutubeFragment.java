/*
 * Fragment that builds a YouTube player view in code and starts the chosen video once the player
 * reports ready. The video id has to be set before the player becomes ready, and the player
 * reference is filled in only from the ready callback.
 */
package tw.gov.prisalin.videocall.sip;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

/**
 * 派遣端以 sip_startvideo 指定 YouTube 影片時，於 layout_alert_youtube 播放該影片。
 * getPlayer() 在播放器就緒前為 null（CallActivity 以輪詢取得）。
 */
public class YoutubeFragment extends Fragment {

    private String videoId;
    private YouTubePlayer player;
    private YouTubePlayerView playerView;

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public YouTubePlayer getPlayer() {
        return player;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        playerView = new YouTubePlayerView(inflater.getContext());
        playerView.addYouTubePlayerListener(new AbstractYouTubePlayerListener() {
            @Override
            public void onReady(@NonNull YouTubePlayer youTubePlayer) {
                // player is set before loadVideo, so a caller polling getPlayer sees it as soon as
                // the player is usable.
                player = youTubePlayer;
                // Starts at 0 seconds; videoId is read when ready fires, so a setVideoId made
                // after onCreateView but before ready still takes effect.
                youTubePlayer.loadVideo(videoId, 0f);
            }
        });
        return playerView;
    }

    @Override
    public void onDestroyView() {
        // Releases the player view's resources before the fragment's view is torn down.
        playerView.release();
        super.onDestroyView();
    }
}
