package com.torsato.listener;

import com.torsato.bean.IdentifyResult;

/**
 * 带实名数据的接口.
 *
 */
public interface DataListener {

   /**
    * 返回实名结果.
    *
    * @param identifyResult
    *            实名结果
    */
   void onSuccess(final IdentifyResult identifyResult);

   /**
    * 拿实名失败信息
    *
    * @param errorCode
    *            错误码
    * @param errorMsg
    *            错误信息
    */
   void onFailed(final int errorCode, final String errorMsg);
}
