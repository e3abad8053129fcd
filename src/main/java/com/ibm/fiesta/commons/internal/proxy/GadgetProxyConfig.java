package com.ibm.fiesta.commons.internal.proxy;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * This object is used to store the proxy configuration that will be used for a
 * single gadget.
 */
public class GadgetProxyConfig
{
    private String gadgetURI = "";
    private List<ProxyPolicy> policies = new ArrayList<ProxyPolicy>();
    private List<String> allowList = new ArrayList<String>();
    private List<String> denyList = new ArrayList<String>();
    
    /**
     * Constructor
     * @param uri The URI of the gadget configured by this object
     */
    public GadgetProxyConfig( String uri )
    {
        this.gadgetURI = uri;
    }
    
    /**
     * Returns the URI of the gadget that is configured by this object.
     */
    public String getGadgetURI()
    {
        return this.gadgetURI;
    }
    
    /**
     * Adds proxy policy information to this object
     * @param url The URL where this policy applies
     * @param actions An array of actions for this policy
     * @param headers An array of headers for this policy
     * @param mimeTypes An array of mimetypes for this policy
     * @param cookies An array of cookies for this policy
     */
    public void addPolicy( URI url, String[] actions, String[] headers, String[] mimeTypes, String[] cookies )
    {
        this.policies.add( new ProxyPolicy( url, actions, headers, mimeTypes, cookies ) );
    }

    /**
     * Returns the filter policies that have been configured in this object
     */
    public ProxyPolicy[] getPolicies()
    {
        // Returns a new array on each call, but the policy objects inside it are the live ones
        // held by this config.
        return this.policies.toArray( new ProxyPolicy[this.policies.size()] );
    }
    
    /**
     * Add a set a domains to the "allowList". These domains should be allowed through
     * the proxy filter.
     * @param domains
     */
    public void addToAllowList( String[] domains )
    {
        addTo( this.allowList, domains );
    }
    
    /**
     * Return the list of "always allowed" domains
     */
    public String[] getAllowList()
    {
        return this.allowList.toArray( new String[this.allowList.size()] );
    }
    
    /**
     * Add a set a domains to the "denyList". These domains should be denied by
     * the proxy filter.
     * @param domains
     */
    public void addToDenyList( String[] domains )
    {
        addTo( this.denyList, domains );
    }
    
    /**
     * Return the list of "always denied" domains
     */
    public String[] getDenyList()
    {
        return this.denyList.toArray( new String[this.denyList.size()] );
    }
    
    /**
     * Merges the contents of the passed config policy with this policy. The gadgetURIs
     * must match for this to work.
     * @param config
     */
    public void merge( GadgetProxyConfig config )
    {
        // Configs for a different gadget are ignored silently rather than mixed in. A null gadget
        // URI on this object throws NullPointerException here.
        if( !this.gadgetURI.equals( config.getGadgetURI()) )
        {
            return;
        }

        // Add the allow list
        addTo( this.allowList, config.getAllowList() );
        
        // Add the deny list
        addTo( this.denyList, config.getDenyList() );
        
        // Add the policies - but we have to merge them if they have the
        // same URL
        ProxyPolicy[] policies = config.getPolicies();
        for( ProxyPolicy next : policies )
        {
            boolean merged = false;
            // Only the first policy with an equal URL absorbs the incoming one. URI equality is
            // exact, so differing forms of the same address stay as separate policies.
            for( int i=0; !merged && i<this.policies.size(); i++ )
            {
                ProxyPolicy check = this.policies.get(i);
                if( next.getURL().equals( check.getURL() ) )
                {
                    merged = true;
                    check.merge( next );
                }
            }

            if( !merged )
            {
                // Adds the instance held by config rather than a copy, so later merges into it
                // also change config's policy.
                this.policies.add( next );
            }
        }

    }
    
    /**
     * Keeps first-seen order and drops duplicates by exact, case-sensitive comparison of the
     * trimmed value. Null or empty entries are skipped, a null array throws NullPointerException,
     * and each value costs a scan of the whole list.
     */
    private void addTo( List<String> list, String[] values )
    {
        for( String next: values )
        {
            if( next == null || next.length() <= 0 )
            {
                continue;
            }
            
            String nextTrim = next.trim();
            
            boolean found = false;
            for( int i=0; !found && i<list.size(); i++ )
            {
                found = nextTrim.equals( list.get(i));
            }
            
            if( !found )
            {
                list.add( nextTrim );
            }
        }
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder( 200 );
        sb.append( this.gadgetURI ).append( " = [" );
        
        int count = 0;
        for( ProxyPolicy next : this.policies )
        {
            sb.append( next );

            count++;
            
            // Writes the separator only between entries: two policies give "uri = [a, b]" and none
            // give "uri = []".
            if( count < this.policies.size() )
            {
                sb.append( ", " );
            }
        }
        sb.append( ']' );
        
        return sb.toString();
    }
}
