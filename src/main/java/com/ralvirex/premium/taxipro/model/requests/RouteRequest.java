package com.ralvirex.premium.taxipro.model.requests;

import com.ralvirex.premium.taxipro.model.ModelLibrary;
import com.ralvirex.premium.taxipro.model.entities.MapPoint;
import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.RouteResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Asks the route service configured as routeurl for a driving route. Communicator posts to the
 * URL from getRequestMethod without a body: origin and destination as "lat,lng", and any points
 * between them as waypoints joined with '|' (sent as %7C). The start and end come from setStart
 * and setEnd, or else from the first and last added points.
 */
public class RouteRequest extends BaseRequest {

    private MapPoint start;
    private MapPoint end;
    private final List<MapPoint> points = new ArrayList<MapPoint>();

    @Override
    protected void addToJSON(StringBuilder result) {

    }

    @Override
    public BaseResponse createResponse() {
        return new RouteResponse();
    }

    @Override
    public String getRequestMethod() {
        List<MapPoint> route = new ArrayList<MapPoint>(points);
        if (start != null) {
            route.add(0, start);
        }
        if (end != null) {
            route.add(end);
        }
        StringBuilder url = new StringBuilder(ModelLibrary.getConfig().ROUTE_URL);
        url.append(url.indexOf("?") < 0 ? "?" : "&");
        url.append("origin=").append(toText(route.get(0)));
        url.append("&destination=").append(toText(route.get(route.size() - 1)));
        if (route.size() > 2) {
            url.append("&waypoints=");
            for (int i = 1; i < route.size() - 1; i++) {
                url.append(i > 1 ? "%7C" : "").append(toText(route.get(i)));
            }
        }
        return url.toString();
    }

    private static String toText(MapPoint point) {
        return String.format(Locale.US, "%f,%f", point.getLatitude(), point.getLongitude());
    }

    public void setStart(MapPoint start) {
        this.start = start;
    }

    public void setEnd(MapPoint end) {
        this.end = end;
    }

    public void addPoint(MapPoint point) {
        points.add(point);
    }

}
