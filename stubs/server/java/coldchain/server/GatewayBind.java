/*
 * Part of the stand-in for the app's cloud server, which can't be had here (see CloudServer).
 * A bind of orders to a gateway (iot/current/set/currentinfo/): the gateway id and the order ids.
 */
package coldchain.server;

import java.util.Collections;
import java.util.List;

public final class GatewayBind {
    private final String gatewayId;
    private final List<Integer> orderIds;
    private final String user;

    GatewayBind(String gatewayId, List<Integer> orderIds, String user) {
        this.gatewayId = gatewayId;
        this.orderIds = Collections.unmodifiableList(orderIds);
        this.user = user;
    }

    public String getGatewayId() {
        return gatewayId;
    }

    public List<Integer> getOrderIds() {
        return orderIds;
    }

    /** The signed-in user who bound them, or null. */
    public String getUser() {
        return user;
    }
}
