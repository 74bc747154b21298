/*
 * Base class for one REST call. A subclass supplies the base URL, the Gson settings and
 * createCall. subscribe takes the lazily created call, clones it and enqueues the copy, so each
 * subscription sends its own request and gets its answer on the callback asynchronously.
 * getRetrofitService builds Retrofit once with a Gson converter, using callFactory when it is set
 * and otherwise an OkHttp client from getHttpClient. All cached fields are filled on first use,
 * and only getHttpClient is synchronized.
 */
package network;

import com.google.gson.GsonBuilder;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class ApiService<T, S> {

    private final Class<S> serviceClass;

    private Retrofit retrofit;

    private S retrofitService;

    /**
     * Created on first use and reused afterwards; each subscribe enqueues a fresh clone of it, as a
     * call runs only once.
     */
    private retrofit2.Call<T> call;

    protected OkHttpClient httpClient;

    private Call.Factory callFactory;

    private boolean loggingEnabled;

    public ApiService(Class<S> serviceClass) {
        this.serviceClass = serviceClass;
    }

    protected abstract String getBaseUrl();

    protected abstract GsonBuilder getConfig();

    protected abstract retrofit2.Call<T> createCall();

    public void subscribe(Callback<T> callback) {
        getCall().clone().enqueue(callback);
    }

    protected retrofit2.Call<T> getCall() {
        if (call == null) {
            call = createCall();
        }
        return call;
    }

    public Call.Factory getCallFactory() {
        return callFactory;
    }

    /**
     * Synchronized so that concurrent first calls build one client. loggingEnabled is read only
     * while the client is still null, so its value at that first call decides whether BASIC
     * logging is added.
     */
    protected synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            if (isLoggingEnabled()) {
                HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
                interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.addInterceptor(interceptor);
                httpClient = builder.build();

            } else {
                httpClient = new OkHttpClient();
            }
        }
        return httpClient;
    }

    protected S getRetrofitService() {
        if (retrofitService != null) {
            return retrofitService;
        }
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create(getConfig().create()));
        // A set callFactory takes precedence, and the OkHttp client, along with any logging it
        // carries, is then not used by this service.
        if (getCallFactory() != null) {
            builder.callFactory(getCallFactory());
        } else {
            builder.client(getHttpClient());
        }

        retrofit = builder.build();

        retrofitService = retrofit.create(serviceClass);

        return retrofitService;
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }
}
