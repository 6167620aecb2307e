/*
 * Routes four airdrop request paths (add, get, list and reward) to a new handler object on each
 * call, and passes every other path on to the MinerFarm layer it extends.
 */
package org.solsalio;

import net.tormevia.servers.model.Post;

import org.solsalio.airdrop.Add;
import org.solsalio.airdrop.AirdropInfo;
import org.solsalio.airdrop.Reward;
import org.solsalio.airdrop.Top;

public class Airdrops extends MinerFarm {
    public Airdrops(String masterNode) throws Exception {
        super(masterNode);
    }

    @Override
    public Post getEndpoint(String path) {
        switch (path) {
            case "mfm-airdrop/add":
                return new Add();
            case "mfm-airdrop/get":
                return new AirdropInfo();
            case "mfm-airdrop/list":
                return new Top();
            case "mfm-airdrop/reward":
                return new Reward();
        }
        return super.getEndpoint(path);
    }
}
