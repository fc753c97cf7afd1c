// Stand-in for Razorpay's order host, not Razorpay's code: sends razorpay-java's requests to the stand-in server,
// which answers Razorpay's order API (v1/orders, standin.StandInServer). Test code only (stubs/razorpay).
package standin.razorpay;

import java.lang.reflect.Field;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/** Points razorpay-java's HTTP client (com.razorpay.ApiUtils) at the stand-in server, as the host does for every run. */
public final class RazorpayOrders {

    private RazorpayOrders() {
    }

    /** From now on, RazorpayClient's calls go to the host and port of base in place of Razorpay's host. */
    public static void pointAt(String base) throws Exception {
        HttpUrl standIn = HttpUrl.get(base);
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                .url(chain.request().url().newBuilder().scheme(standIn.scheme()).host(standIn.host())
                        .port(standIn.port()).build()).build())).build();
        Field field = Class.forName("com.razorpay.ApiUtils").getDeclaredField("client");
        field.setAccessible(true);
        field.set(null, client);
    }
}
