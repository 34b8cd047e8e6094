/* Stand-in for the Adept SDK's dpcdecl.h: only the types that the JNI glue uses. */
#ifndef DPCDECL_H
#define DPCDECL_H

typedef int				BOOL;
typedef unsigned char	BYTE;
typedef unsigned int	DWORD;
typedef int				INT32;
typedef unsigned int	HIF;
typedef int				ERC;
typedef int				DTP;
typedef int				DINFO;

typedef struct {
	char	szName[64];
	char	szConn[261];
	DTP		dtp;
} DVC;

#endif
