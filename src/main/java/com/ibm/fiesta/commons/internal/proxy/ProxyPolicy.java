package com.ibm.fiesta.commons.internal.proxy;

import java.net.URI;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class encapsulates the set of rules that apply to accessing a single
 * URL.
 */
public class ProxyPolicy
{
    /** The URL that these rules apply to */
    private URI url = null;

    /**
     * TreeSet keeps each set sorted and free of duplicates, so the getters and toString list
     * values in natural String order.
     */
    private Set<String> actions = new TreeSet<String>();

    private Set<String> headers = new TreeSet<String>();

    private Set<String> mimeTypes = new TreeSet<String>();

    private Set<String> cookies = new TreeSet<String>();

    /**
     * Constructor
     *
     * @param u The URL that this policy covers
     * @param actions An array of actions for this policy
     * @param headers An array of headers for this policy
     * @param mimeTypes An array of mimetypes for this policy
     * @param cookies An array of cookies for this policy
     */
    public ProxyPolicy(
        URI u,
        String actions[],
        String headers[],
        String mimeTypes[],
        String cookies[] )
    {
        // Each array must be non-null, even if empty, or its loop throws NullPointerException.
        this.url = u;

        for( String next : actions )
        {
            addAction( next );
        }

        for( String next: headers )
        {
            addHeader( next );
        }

        for( String next : mimeTypes )
        {
            addMimeType( next );
        }

        for( String next : cookies )
        {
            addCookie( next );
        }
    }

    /**
     * Returns the URL for this filter policy
     */
    public URI getURL()
    {
        return this.url;
    }

    private void addAction( String a )
    {
        // Null and empty values are dropped. The check runs before trimming, so a whitespace-only
        // value is stored as an empty string.
        if( a != null && a.length() > 0 )
        {
            this.actions.add( a.trim() );
        }
    }

    /**
     * Returns the list of actions that have been configured.
     */
    public String[] getActions()
    {
        return this.actions.toArray( new String[this.actions.size()] );
    }

    private void addHeader( String h )
    {
        if( h != null && h.length() > 0 )
        {
            this.headers.add( h.trim() );
        }
    }

    /**
     * Returns the list of headers that are configured.
     */
    public String[] getHeaders()
    {
        return this.headers.toArray( new String[this.headers.size()] );
    }

    private void addMimeType( String m )
    {
        if( m != null && m.length() > 0 )
        {
            this.mimeTypes.add( m.trim() );
        }
    }

    /**
     * Returns the list of mime types that have been configured.
     */
    public String[] getMimeTypes()
    {
        return this.mimeTypes.toArray( new String[this.mimeTypes.size()] );
    }

    private void addCookie( String c )
    {
        if( c != null && c.length() > 0 )
        {
            this.cookies.add( c.trim() );
        }
    }

    /**
     * Returns the list of cookies that have been configured.
     */
    public String[] getCookies()
    {
        return this.cookies.toArray( new String[this.cookies.size()] );
    }

    /**
     * Merges this policy with another policy instance. Nothing is merged unless
     * both policies have the same URL.
     * @param policy
     */
    public void merge( ProxyPolicy policy )
    {
        // A policy for a different URL leaves this one untouched. A null URL on this policy throws
        // NullPointerException here.
        if( !getURL().equals( policy.getURL()) )
        {
            return;
        }

        addTo( this.actions, policy.getActions() );

        addTo( this.headers, policy.getHeaders() );

        addTo( this.cookies, policy.getCookies() );

        addTo( this.mimeTypes, policy.getMimeTypes() );

    }

    /**
     * Filters the same way as the add methods. The set absorbs duplicates, so merging a policy
     * into itself changes nothing.
     */
    private void addTo( Set<String> set, String values[] )
    {
        for( String next : values )
        {
            if( next == null || next.length() <= 0 )
            {
                continue;
            }

            set.add( next.trim() );
        }
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder( 200 );
        sb.append( this.url ).append( '=' )
            .append( this.actions ).append( "; ")
            .append( this.headers ).append( "; " )
            .append( this.mimeTypes ).append( "; " )
            .append( this.cookies);

        return sb.toString();
    }
}
