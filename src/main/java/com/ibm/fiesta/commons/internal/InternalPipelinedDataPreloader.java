/*
 * Pipelined data preloader that acts like its base class, except that each social data request is
 * marked internal before it runs.
 */
package com.ibm.fiesta.commons.internal;

import com.google.inject.Inject;

import org.apache.shindig.config.ContainerConfig;
import org.apache.shindig.gadgets.GadgetException;
import org.apache.shindig.gadgets.http.HttpRequest;
import org.apache.shindig.gadgets.http.HttpResponse;
import org.apache.shindig.gadgets.http.RequestPipeline;
import org.apache.shindig.gadgets.preload.PipelinedDataPreloader;

public class InternalPipelinedDataPreloader extends PipelinedDataPreloader {

  /**
   * Guice supplies the pipeline and container config, which go straight to the base class.
   */
  @Inject
  public InternalPipelinedDataPreloader(RequestPipeline requestPipeline, ContainerConfig containerConfig) {
    super(requestPipeline, containerConfig);
  }

  /**
   * Marks the social data request as internal so that the preload uses the internal proxy mapping.
   */
  @Override
  protected HttpResponse executeSocialRequest(HttpRequest req) throws GadgetException {
    // The flag must be set before the base call fetches, because ProxiedHttpFetcher reads it to
    // choose the "/Internal" proxy mapping over one built from the gadget's app URL.
    req.setInternalRequest(true);
    return super.executeSocialRequest(req);
  }
}
