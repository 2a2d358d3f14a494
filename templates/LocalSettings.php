<?php
# MediaWiki settings: the controller fills in the memcached server's address
$wgSitename = "MediaWiki";
$wgMainCacheType = CACHE_MEMCACHED;
$wgParserCacheType = CACHE_MEMCACHED;
$wgMessageCacheType = CACHE_MEMCACHED;
$wgMemCachedServers = array( "#MEMCACHED#:11211" );
