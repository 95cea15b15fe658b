package com.ralvirex.premium.taxipro.model.respsonses;

/**
 * The markers nearest to a point, read like MapMarkersResponse. A class of its own, so that it is
 * queued apart from the other marker requests.
 */
public class GetNearestMapMarktersResponse extends MapMarkersResponse
{
}
