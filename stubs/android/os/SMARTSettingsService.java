/*
 * Stand-in for the board's "SMARTSettingsService" system service (a host): the board model is the
 * system property ro.com.norletor.board_model (a BoardModel code, 0 until set).
 */
package android.os;

import com.norletor.lib.PanelGraphic.BoardModel;

public class SMARTSettingsService extends ISMARTSettingsService.Stub {
    @Override
    public int getBoardModel() {
        return SystemProperties.getInt("ro.com.norletor.board_model", 0);
    }

    @Override
    public String getStringBoardModel() {
        return BoardModel.fromInteger(getBoardModel()).name();
    }
}
