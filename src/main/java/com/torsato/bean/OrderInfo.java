package com.torsato.bean;

/**
 * 订单信息.
 */
public class OrderInfo {
}
