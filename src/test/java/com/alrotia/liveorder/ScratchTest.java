package com.alrotia.liveorder;

import android.app.Activity;
import com.alrotia.engine.App;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class ScratchTest extends AppTest {
    static void dump(String q) {
        System.out.println("== " + q);
        for (String[] r : App.db.getUserData(q)) System.out.println(Arrays.toString(r));
    }
    @Test
    public void explore() {
        Activity home = Host.homeWithMasters();
        dump("select * from tbl_user_info");
        dump("select * from tbl_firm_mst");
        dump("select * from tbl_pending_bills");
        dump("select * from tbl_fav_item");
        dump("select * from tbl_ref_det");
        dump("select * from tbl_multi_firm_det");
        dump("select c_code, c_firm_code, c_area_code from tbl_chem_mst");
        System.out.println("firmCondn=" + App.firmCondn + " multi=" + App.isMultiFirm);
    }
}
