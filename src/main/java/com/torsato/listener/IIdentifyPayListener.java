/*
 * Callback delivering an identity status and message together with the pay listener, order, role
 * and channel pay result.
 */
package com.torsato.listener;

import com.torsato.bean.OrderInfo;
import com.torsato.bean.RoleInfo;

public interface IIdentifyPayListener {
    void onResult(IPayListener payListener, OrderInfo orderInfo, RoleInfo roleInfo, String bChannelPayResult, int idStatus, String idStatMsg);
}
