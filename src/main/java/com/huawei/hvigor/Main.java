/*
 * Starts MyWebSocketServer on the integer port in args[0], passing args[1] through.
 */
package com.huawei.hvigor;

public class Main {

    public static void main(String[] args) {
        new MyWebSocketServer(Integer.parseInt(args[0]), args[1]).start();
    }
}
