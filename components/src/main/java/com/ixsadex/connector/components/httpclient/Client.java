/*
 * Defines the HTTP client contract: one send overload each for GET, POST and HEAD requests,
 * returning a Response or throwing ClientException, plus close.
 */
package com.ixsadex.connector.components.httpclient;

import com.ixsadex.connector.components.httpclient.exceptions.ClientException;
import com.ixsadex.connector.components.httpclient.request.GetRequest;
import com.ixsadex.connector.components.httpclient.request.HeadRequest;
import com.ixsadex.connector.components.httpclient.request.PostRequest;
import com.ixsadex.connector.components.httpclient.response.Response;

public interface Client {

   /**
    * Java picks the overload at compile time from the request's declared type.
    */
   Response send(GetRequest getRequest) throws ClientException;

   Response send(PostRequest postRequest) throws ClientException;

   Response send(HeadRequest headRequest) throws ClientException;

   void close();


}
